/* Stand-in for the ad network SDK (not the real one): only the members that the Lorsalor wrappers call. A load with an app id reports success to its listener on the main looper; an empty or missing id reports failure. */
package com.inmobi.monetization;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

/** show() opens a plain full-screen dialog; dismissing it reports the screen dismissed. */
public class IMInterstitial {
    public enum State { INIT, LOADING, READY, ACTIVE }

    private final Activity activity;
    private final String appId;
    private IMInterstitialListener listener;
    private State state = State.INIT;

    public IMInterstitial(Activity activity, String appId) {
        this.activity = activity;
        this.appId = appId;
    }

    public void setIMInterstitialListener(IMInterstitialListener listener) { this.listener = listener; }

    public State getState() { return state; }

    public void loadInterstitial() {
        state = State.LOADING;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (appId != null && !appId.isEmpty()) {
                    state = State.READY;
                    if (listener != null) listener.onInterstitialLoaded(IMInterstitial.this);
                } else {
                    state = State.INIT;
                    if (listener != null) listener.onInterstitialFailed(IMInterstitial.this, IMErrorCode.INVALID_REQUEST);
                }
            }
        });
    }

    public void show() {
        state = State.ACTIVE;
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView text = new TextView(activity);
        text.setText("InMobi interstitial");
        dialog.setContentView(text);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                state = State.INIT;
                if (listener != null) listener.onDismissInterstitialScreen(IMInterstitial.this);
            }
        });
        dialog.show();
        if (listener != null) listener.onShowInterstitialScreen(this);
    }
}
