/* Stand-in for the ad network SDK (not the real one): only the members that the Lorsalor wrappers call. A load with an app id reports success to its listener on the main looper; an empty or missing id reports failure. */
package com.millennialmedia.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

/**
 * display() opens a plain full-screen dialog. A tap on it broadcasts that an intent started
 * (when broadcast events are on); dismissing it reports the overlay closed.
 */
public class MMInterstitial implements MMAd {
    private final Activity activity;
    private String apid;
    private RequestListener listener;

    public MMInterstitial(Activity activity) {
        this.activity = activity;
    }

    public void setApid(String apid) { this.apid = apid; }

    public void setListener(RequestListener listener) { this.listener = listener; }

    public void setMMRequest(MMRequest request) {}

    public void fetch() {
        MMSDK.request(this, apid, listener);
    }

    public boolean display() {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView text = new TextView(activity);
        text.setText("Millennial Media interstitial");
        text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (MMSDK.broadcastEvents) {
                    activity.sendBroadcast(new Intent(MMBroadcastReceiver.ACTION_INTENT_STARTED).putExtra("intentId", apid));
                }
            }
        });
        dialog.setContentView(text);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                if (listener != null) listener.MMAdOverlayClosed(MMInterstitial.this);
            }
        });
        dialog.show();
        if (listener != null) listener.MMAdOverlayLaunched(this);
        return true;
    }
}
