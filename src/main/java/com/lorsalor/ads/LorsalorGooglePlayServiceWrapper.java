/*
 * Puts a Google Play services banner AdView behind the LorsalorAdProxyWrapper interface. The
 * constructor checks that Play services is available and only then builds the banner, adds it to
 * the container and requests an ad. Ad events go to the proxy listener: loaded becomes
 * onReceiveAd, failed becomes onFailedToReceiveAd, closed becomes onDismissAdScreen, and leaving
 * the app becomes onPresentScreen. Without Play services no view is created, so getView returns
 * null and destroy does nothing.
 */
package com.lorsalor.ads;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class LorsalorGooglePlayServiceWrapper implements LorsalorAdProxyWrapper {

    private static final String TAG = "LorsalorGooglePlayServiceWrapper";

    LorsalorAdProxyListener listener;
    Activity activity;
    FrameLayout container;
    AdView adView;


    public LorsalorGooglePlayServiceWrapper ( Activity activity, LorsalorAd ad, FrameLayout container, LorsalorAdProxyListener listener ) {


        // The ad's external_app_id is used as the AdMob ad unit ID.
        String appID = ad.get("external_app_id");
        this.activity = activity;
        this.listener = listener;
        this.container = container;
        // When the check fails, adView stays null for the rest of this wrapper's life.
        if ( isSupported() )
            init(appID);

    }
    
    private void init( String appID) {

        // Create the adView
        adView = new AdView(activity);
        adView.setAdUnitId(appID);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (listener != null)
                    listener.onReceiveAd();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                String message = "";
                // Any code outside these four cases leaves the message empty, and the failure is
                // still forwarded.
                switch (errorCode) {
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                        message = "Internal error";
                        break;
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        message = "Invalid request";
                        break;
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        message = "Network Error";
                        break;
                    case AdRequest.ERROR_CODE_NO_FILL:
                        message = "No fill";
                        break;
                }
                Log.v(TAG, "GooglePlayServices failed to load ad " + message);
                if (listener != null)
                    listener.onFailedToReceiveAd();
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClosed() {
                if (listener != null)
                    listener.onDismissAdScreen();
            }

            @Override
            public void onAdLeftApplication() {
                // Leaving the app for the ad is reported to the listener as presenting a screen.
                if (listener != null)
                    listener.onPresentScreen();
            }
        });
        // The view joins the container before the request, so the banner fills in place once an ad
        // loads.
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }


    private boolean isSupported() {
        // Any result other than SUCCESS, whether missing, outdated or disabled, is treated as
        // unsupported and logged with its code.
        int i = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (i == ConnectionResult.SUCCESS)
            return true;
        else {
            GooglePlayServicesUtil.getErrorDialog(i, activity, 0);
            Log.e(TAG, "GooglePlayService is not supported on this device. Error code : " + i +
                    ", Error message : " + GooglePlayServicesUtil.getErrorString(i) +
                    "\nRead more about that at https://developer.android.com/google/play-services/setup.html"
            );
        }
        return false;
    }

    @Override
    public View getView() {
        if (adView != null)
            return adView;
        return null;
    }


    /**
     * A no-op when the banner was never created; otherwise it detaches the banner from the
     * container before destroying it.
     */
    @Override
    public void destroy() {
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

    /**
     * Banners show as soon as they load, so there is nothing to display on demand.
     */
    @Override
    public void display() {
    }

}
