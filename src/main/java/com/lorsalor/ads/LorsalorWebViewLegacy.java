/*
 * Static WebSettings helpers; setLoadWithOverviewMode turns on load-with-overview mode.
 */
package com.lorsalor.ads;

import android.webkit.WebSettings;

public class LorsalorWebViewLegacy {
	public static void setPlugins(WebSettings s) {
	}

	@SuppressWarnings("deprecation")
	public static void setLoadWithOverviewMode(WebSettings s) {
		s.setLoadWithOverviewMode(true);
	}
}
