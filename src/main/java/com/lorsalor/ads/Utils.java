package com.lorsalor.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.webkit.WebSettings;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;

/**
 * Device, screen and URL helpers shared by the SDK's classes.
 */
public class Utils {

	@SuppressWarnings("deprecation")
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * A random id made on the first call and kept in the app's preferences, so it stays the same
	 * for the device.
	 */
	public static String getUDID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("lorsalor_ads", Context.MODE_PRIVATE);
		String udid = prefs.getString("udid", null);
		if (udid == null) {
			udid = UUID.randomUUID().toString();
			prefs.edit().putString("udid", udid).apply();
		}
		return udid;
	}

	public static String getAndroidID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * {width, height} in pixels.
	 */
	public static int[] screenSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	public static float density(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * A size in dp to pixels, rounded: 50 at density 1.5 gives 75.
	 */
	public static int dp2px(int value, float density) {
		return (int) (value * density + 0.5f);
	}

	/**
	 * True when every bit of flag is set in flags.
	 */
	public static boolean haveFlag(int flags, int flag) {
		return (flags & flag) == flag;
	}

	public static String getUserAgent(Context context) {
		try {
			return WebSettings.getDefaultUserAgent(context);
		} catch (Exception e) {
			return System.getProperty("http.agent");
		}
	}

	public static String escape(String value) {
		try {
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The device part of the ad query: "&key=value" pairs with escaped values.
	 */
	public static String buildTHXQuery(Context context) {
		return "&udid=" + escape(getUDID(context))
				+ "&android_id=" + escape(getAndroidID(context))
				+ "&sdk_version=" + escape(LorsalorAdView.VERSION)
				+ "&os=android"
				+ "&os_version=" + escape(Build.VERSION.RELEASE)
				+ "&model=" + escape(Build.MODEL)
				+ "&language=" + escape(Locale.getDefault().getLanguage());
	}

	public static void openDefaultBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static int getAPIVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static boolean deviceCanHandleIntent(Context context, Intent intent) {
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	/**
	 * The current orientation as an ActivityInfo.SCREEN_ORIENTATION_* value, reversed when the
	 * display is turned by 180 or 270 degrees.
	 */
	@SuppressWarnings("deprecation")
	public static int getOrientation(Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		boolean reversed = rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270;
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return reversed ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		return reversed ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}

	public static boolean checkPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
