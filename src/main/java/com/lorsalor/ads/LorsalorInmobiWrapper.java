/*
 * Puts the InMobi SDK behind the LorsalorAdProxyWrapper interface. The constructor initializes the
 * SDK with the ad's external_app_id, then builds either a banner that loads straight into the
 * container or an interstitial that loads now and is shown later by display(). SDK listener events
 * go to the proxy listener: load success becomes onReceiveAd, failure becomes onFailedToReceiveAd,
 * leaving the app becomes onPresentScreen, and closing an interstitial becomes onDismissAdScreen.
 * getView and destroy act only on the banner.
 */
package com.lorsalor.ads;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMBanner;
import com.inmobi.monetization.IMBannerListener;
import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMInterstitial;
import com.inmobi.monetization.IMInterstitialListener;

import java.util.Map;

public class LorsalorInmobiWrapper implements 
	IMBannerListener, IMInterstitialListener,
	LorsalorAdProxyWrapper
	 {

	private static final String TAG = "LorsalorInmobiWrapper";

	IMBanner adView;
	IMInterstitial adViewSplash;
	LorsalorAdProxyListener listener;
	Activity activity;
	FrameLayout container;

	public LorsalorInmobiWrapper (
			Activity activity, 
			LorsalorAd ad, 
			FrameLayout container, 
			LorsalorAdProxyListener listener
	) throws Exception {
		
		// retrieve required values
		String appID = ad.get("external_app_id");
		
		this.activity = activity;
		this.container = container;
		this.listener = listener;
		
		InMobi.initialize(activity, appID);

		// fixed wins over splashscreen when both are set.
		if (ad.fixed) {
			
			// Create an ad
			adView = new IMBanner(this.activity, appID, 15);
			

			// Converts 320x50 dp to pixels, rounding to nearest: density 2.0 gives 640x100, and
			// density 1.5 gives 480x75.
			int width = (int) (320 * activity.getResources().getDisplayMetrics().density + 0.5f);
			int height = (int) (50 * activity.getResources().getDisplayMetrics().density + 0.5f);

			adView.setLayoutParams(new LinearLayout.LayoutParams(width, height));

			// Set the listener
			container.addView(adView);
			adView.setIMBannerListener(this);

			// Load the ad
			adView.loadBanner();
									
		} else if (ad.splashscreen) {

			adViewSplash = new IMInterstitial(activity, appID);
			adViewSplash.setIMInterstitialListener(this);
			
			adViewSplash.loadInterstitial();

		} else {
			// An ad that is neither fixed nor splashscreen fails construction, so callers must
			// handle this exception.
			throw new Exception("Unsuported ad type");
		}
	}

	@Override
	public View getView() {

		// Interstitials have no view of their own, so a splash ad returns null here.
		if (adView != null)
			return adView;

		return null;
	}

	@Override
	public void destroy() {
		// Only the banner is torn down; an interstitial is left to the SDK.
		if (adView == null)
			return;
		container.removeView(adView);
		adView.destroy();
	}

	@Override
	public void pause() {
		
	}

	@Override
	public void resume() {
		
	}

	@Override
	public void display() {
		// Shows the interstitial only if it is READY at the moment of the call; otherwise it just
		// logs, and nothing is queued for later.
		if (adViewSplash != null) {
			
			if (adViewSplash.getState() == IMInterstitial.State.READY) {
				adViewSplash.show();
			} else {
				Log.e(TAG, "LorsalorInmobiWrapper.display() called but not adViewSplash not ready.");
			}
			
			
			
		} else {
			Log.e(TAG, "LorsalorInmobiWrapper.display() called but not adViewSplash.");
		}
		
	}

	/////////////
	// listeners
	/////////////
	
	@Override
	public void onBannerInteraction(IMBanner banner, Map<String, String> params) {
		
	}

	@Override
	public void onBannerRequestFailed(IMBanner banner, IMErrorCode error) {
		if (listener != null)
			listener.onFailedToReceiveAd();
	}

	@Override
	public void onBannerRequestSucceeded(IMBanner banner) {
		if (listener != null)
			listener.onReceiveAd();
		
	}


	@Override
	public void onDismissBannerScreen(IMBanner banner) {
		
	}

	@Override
	public void onLeaveApplication(IMBanner banner) {
		if (listener != null)
			listener.onPresentScreen();
	}

	@Override
	public void onShowBannerScreen(IMBanner banner) {
		
	}

	@Override
	public void onDismissInterstitialScreen(IMInterstitial interstitial) {

		if (listener != null)
			listener.onDismissAdScreen();
		
	}

	@Override
	public void onInterstitialFailed(IMInterstitial interstitial, IMErrorCode error) {

		if (listener != null)
			listener.onFailedToReceiveAd();
		
	}

	@Override
	public void onInterstitialInteraction(IMInterstitial interstitial,
			Map<String, String> params) {
		
	}

	@Override
	public void onInterstitialLoaded(IMInterstitial interstitial) {
		
		// onReceiveAd is forwarded only when the interstitial reports READY, the same state
		// display() requires.
		if (adViewSplash.getState() == IMInterstitial.State.READY) {
		
			if (listener != null)
				listener.onReceiveAd();
			
		}

	}

	@Override
	public void onLeaveApplication(IMInterstitial interstitial) {
		if (listener != null)
			listener.onPresentScreen();		
	}

	@Override
	public void onShowInterstitialScreen(IMInterstitial interstitial) {
		
	}
	

}
