/*
 * Adapts the imported MMSDK to the proxy-wrapper interface. A fixed ad becomes a banner view that
 * is added to the container and refreshed every 30 seconds; any other ad becomes an interstitial
 * that is fetched at once and shown by display(). Request results, overlay closes and taps arrive
 * through RequestListener methods and are relayed to the LorsalorAdProxyListener, while
 * interstitial intents arrive through a broadcast receiver. pause, resume and destroy drive the
 * banner refresh loop and release the receiver and the view.
 */
package com.lorsalor.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMBroadcastReceiver;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMInterstitial;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;
import com.millennialmedia.android.RequestListener;

import java.lang.ref.WeakReference;

public class LorsalorMMediaWrapper implements RequestListener, LorsalorAdProxyWrapper {

    private final static String TAG = "LorsalorMMediaWrapper";
    FrameLayout container;
    LorsalorAdProxyListener listener;
    Activity activity;

    MMAdView adView;
    RefreshHandler refreshHandler;
    MMInterstitial adViewSplash;
    boolean firstLoad = true;
    private MillennialBroadcastReceiver mBroadcastReceiver;

    public LorsalorMMediaWrapper(Activity activity, LorsalorAd ad, FrameLayout container, LorsalorAdProxyListener listener) {

        adViewSplash = null;
        String external_app_id = ad.get("external_app_id");

        this.activity = activity;
        this.container = container;
        this.listener = listener;

        // The SDK is given 320 by 50, while the layout size comes from Utils.dp2px applied to
        // those values and the screen density.
        if (ad.fixed) {
            float density = Utils.density(activity);
            int width = Utils.dp2px(320, density);
            int height = Utils.dp2px(50, density);

            adView = new MMAdView(activity);
            adView.setApid(external_app_id);
            adView.setWidth(320);
            adView.setHeight(50);
            adView.setId(MMSDK.getDefaultAdId());
            adView.setListener(this);

            adView.setMMRequest(new MMRequest());
            // The banner is requested before it is attached to the container, and requestCompleted
            // later starts the refresh loop.
            adView.getAd();

            refreshHandler = new RefreshHandler(adView);
            RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(width, height);
            lparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            adView.setLayoutParams(lparams);
            container.addView(adView);

        } else {

            // The SDK is initialised and broadcast events are enabled before the receiver
            // registers, so intentStarted can reach the listener.
            MMSDK.initialize(activity);

            // receive SDK broadcast events
            MMSDK.setBroadcastEvents(true);

            mBroadcastReceiver = new MillennialBroadcastReceiver();
            // Register the receiver to receive broadcast events from the SDK.
            mBroadcastReceiver.register(activity);

            adViewSplash = new MMInterstitial(activity);
            adViewSplash.setApid(external_app_id);
            adViewSplash.setListener(this);
            adViewSplash.setMMRequest(new MMRequest());
            adViewSplash.fetch();
        }
    }

    @Override
    public View getView() {
        // Only banners have a view; for an interstitial this returns null.
        if (adView != null)
            return adView;

        return null;
    }

    public void MMAdOverlayLaunched(MMAd ad) {}

    public void MMAdOverlayClosed(MMAd ad) {
        if (listener != null)
            listener.onDismissAdScreen();
    }

    public void MMAdRequestIsCaching(MMAd ad) {}

    /**
     * The first success of a banner schedules a refresh 30 s later; after that RefreshHandler
     * reschedules itself, so later completions add no further messages.
     */
    public void requestCompleted(MMAd ad) {
        if (listener != null)
            listener.onReceiveAd();

        if (firstLoad) {
            // only banners have a refresh handler
            if (refreshHandler != null)
                refreshHandler.sendEmptyMessageDelayed(RefreshHandler.MSG_REFRESH_BANNER, RefreshHandler.TIME_TO_REFRESH_IN_MILLIS);
            firstLoad = false;
        }
    }

    @Override
    public void destroy() {

        // only banners have a refresh handler
        if (refreshHandler != null)
            refreshHandler.onPause();

        if (mBroadcastReceiver != null)
            mBroadcastReceiver.unregister();

        // Interstitials have no view to remove, so destroy ends after unregistering the receiver.
        if (adView == null)
            return;

        container.removeView(adView);
    }

    public void requestFailed(MMAd ad, MMException exception) {

        // Error code 17 is reported as a received ad, posted 50 ms later on a Handler bound to the
        // calling thread's Looper, so this callback must run on a thread that has one.
        if (exception.getCode() == 17) {
            if (listener != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // report this error code as a received ad
                        listener.onReceiveAd();
                    }
                }, 50);
            }
        } else {
            if (listener != null)
                listener.onFailedToReceiveAd();
        }
    }

    public void onSingleTap(MMAd ad) {
        if (listener != null)
            listener.onPresentScreen();
    }

    // reloads the banner periodically,
    // stopped and restarted by pause/resume
    public class RefreshHandler extends Handler {

        private static final int MSG_REFRESH_BANNER = 4;
        private static final long TIME_TO_REFRESH_IN_MILLIS = 30000;
        /**
         * The banner is held weakly so a queued refresh message does not keep it alive; once the
         * view is collected, the loop ends without rescheduling.
         */
        private WeakReference<MMAdView> mmAdViewRef;

        public RefreshHandler(MMAdView mmAdview) {
            mmAdViewRef = new WeakReference<MMAdView>(mmAdview);
        }

        @Override
        public void handleMessage(Message msg) {

            // Each refresh requests a new banner and queues the next one 30000 ms later.
            if (msg.what == MSG_REFRESH_BANNER) {
                if (mmAdViewRef != null) {
                    MMAdView mmAdview = mmAdViewRef.get();

                    if (mmAdview != null) {
                        mmAdview.getAd();
                        sendEmptyMessageDelayed(MSG_REFRESH_BANNER, TIME_TO_REFRESH_IN_MILLIS);
                    }
                }
            }
        }

        public void onPause() {
            removeMessages(MSG_REFRESH_BANNER);
        }

        /**
         * Resume refreshes at once rather than after 30 s, then continues the 30 s cycle.
         */
        public void onResume() {
            sendEmptyMessage(MSG_REFRESH_BANNER);
        }
    }

    @Override
    public void pause() {

        Log.v(TAG, "pause");

        if (refreshHandler != null)
            refreshHandler.onPause();
    }

    @Override
    public void resume() {

        Log.v(TAG, "resume");

        if (refreshHandler != null)
            refreshHandler.onResume();
    }

    @Override
    public void display() {
        // Only an interstitial can be displayed; for a banner, this call only logs.
        if (adViewSplash != null) {
            adViewSplash.display();
        } else {
            Log.e(TAG, "LorsalorMMediaWrapper.display() called but adViewSplash is null");
        }
    }

    class MillennialBroadcastReceiver extends MMBroadcastReceiver {
        private Context mContext;

        @Override
        public void intentStarted(MMAd ad, String intentId) {
            super.intentStarted(ad, intentId);
            if (LorsalorMMediaWrapper.this.listener != null)
                LorsalorMMediaWrapper.this.listener.onPresentScreen();
        }

        /**
         * The context is kept so unregister can use it, and it is cleared afterwards even if
         * unregistering fails.
         */
        void register(Context context) {
            mContext = context;
            context.registerReceiver(this, MMBroadcastReceiver.createIntentFilter());
        }

        void unregister() {
            try {
                mContext.unregisterReceiver(this);
            } catch (Exception e){
                Log.e(TAG, "Unable to unregister MMBroadcastReceiver");
                e.printStackTrace();
            } finally {
                mContext = null;
            }
        }
    }
}
