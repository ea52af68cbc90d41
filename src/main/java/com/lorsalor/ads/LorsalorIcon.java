package com.lorsalor.ads;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * PNG bytes of the close and mute buttons, read from the images shipped beside this class.
 */
public class LorsalorIcon {

	public static byte[] close() {
		return read("close.png");
	}

	public static byte[] mute() {
		return read("mute.png");
	}

	public static byte[] muted() {
		return read("muted.png");
	}

	private static byte[] read(String name) {
		try (InputStream in = LorsalorIcon.class.getResourceAsStream(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException("Missing icon " + name, e);
		}
	}
}
