/*
 * Chooses one of three ad-network wrappers from the ad's ad_type value and forwards display and
 * lifecycle calls to it. The constructor sets one network flag, checks that the network's SDK
 * class can be loaded, then builds the wrapper, so a missing SDK surfaces as a
 * ClassNotFoundException. The flag also decides how pause and resume act: AdMob wrappers are
 * destroyed on pause and rebuilt on resume, Millennial Media wrappers are paused and resumed, and
 * InMobi wrappers are left alone.
 */
package com.lorsalor.ads;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.widget.FrameLayout;

public class LorsalorAdProxy {
	private LorsalorAd ad;
	private Activity activity;
	private FrameLayout container;
	private boolean admob = false;
	private boolean mmedia = false;
	private boolean inmobi = false;
	private LorsalorAdProxyListener listener;
	public LorsalorAdProxyWrapper wrapper = null;

	private static final String TAG = "LorsalorAdProxy";
	
	public LorsalorAdProxy(LorsalorAd ad, Activity activity, FrameLayout container, LorsalorAdProxyListener listener) throws Exception {
		this.ad        = ad;
		this.activity  = activity;
		this.container = container;
		this.listener  = listener;
		
		// A missing ad_type, or any value other than the three direct types, throws here, so a
		// proxy that was built has exactly one flag set.
		String adType = ad.get("ad_type");
		if (adType == null) {
			throw new Exception("No adType defined");
		} else {
			if (adType.equals("admob_direct")) {
				admob = true;
			} else if (adType.equals("inmobi_direct")) {
				inmobi = true;
			} else if (adType.equals("mmedia_direct")) {
				mmedia = true;
			} else {
				throw new Exception("Invalid ad_type : " + adType);
			}
		}

		// loadClass throws ClassNotFoundException when the SDK is not on the classpath; the
		// exception is rethrown, so no wrapper is built.
		ClassLoader loader = LorsalorAdProxy.class.getClassLoader();
		try {
			if (admob) {
				loader.loadClass("com.google.android.gms.ads.AdRequest");
				wrapper = new LorsalorGooglePlayServiceWrapper(activity, ad, container, listener);
			} else if (mmedia) {
				loader.loadClass("com.millennialmedia.android.MMAdView");
				wrapper = new LorsalorMMediaWrapper(activity, ad, container, listener);
			} else if (inmobi) {
				loader.loadClass("com.inmobi.monetization.IMBanner");
				wrapper = new LorsalorInmobiWrapper(activity, ad, container, listener);
			} else {
				Log.e(TAG, "No ad proxy found");
				return;
			}
		} catch(ClassNotFoundException e) {
			throw e;
		} catch(Exception e) {
			throw e;
		}
	}
	
	/**
	 * Maps ad_type to a display name: a null ad gives "NullAd", and an unknown type such as "foo"
	 * gives "Not supported (foo)".
	 */
	static public String getNetwork(LorsalorAd ad) {
		if (ad == null) {
			return "NullAd";
		}
		String adType = ad.get("ad_type");
		if (adType.equals("admob_direct")) {
			return "AdMob";
		} else if (adType.equals("inmobi_direct")) {
			return "Inmobi";
		} else if (adType.equals("mmedia_direct")) {
			return "Millenial Media";
		}
		
		return "Not supported (" + adType + ")";
	}

	public void pause() {
		if(admob) {
			// Google Play ads are destroyed shortly after pausing
			// and recreated in resume()
			Handler h = new Handler();
			// new Handler() binds to the calling thread's looper, so pause has to run on a thread
			// that has one, such as the main thread.
			h.postDelayed(new Runnable() {
				public void run() {
					if (wrapper != null) {
						destroy();
					}
				}
			}, 500);
		} else if (mmedia) {
			wrapper.pause();
		}
	}

	
	public void display() {
		if (wrapper == null){
			Log.e(TAG, "LorsalorAdProxy.display() called, but wrapper is null");
			return;
		}
		
		wrapper.display();
	}

	public void resume() {
		if(admob) {
			// Each resume builds a new AdMob wrapper to replace the one that the delayed task in
			// pause destroyed.
			wrapper = new LorsalorGooglePlayServiceWrapper(activity, ad, container, listener);
		} else if (mmedia) {
			wrapper.resume();
		}
	}

	public void destroy() {
		if (wrapper == null) {
			return;
		}
		
		wrapper.destroy();
	}
}
