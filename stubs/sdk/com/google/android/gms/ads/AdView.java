/* Stand-in for the ad network SDK (not the real one): only the members that the Lorsalor wrappers call. A load with an app id reports success to its listener on the main looper; an empty or missing id reports failure. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/** A plain banner: a solid box; a tap reports that the ad left the application. */
public class AdView extends View {
    private String adUnitId;
    private AdListener listener;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(0xFF2E7D32);
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (listener != null) listener.onAdLeftApplication();
            }
        });
    }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public void setAdSize(AdSize size) {
        setMinimumWidth(size.width);
        setMinimumHeight(size.height);
    }

    public void setAdListener(AdListener listener) { this.listener = listener; }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener == null) return;
                if (adUnitId != null && !adUnitId.isEmpty()) listener.onAdLoaded();
                else listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            }
        });
    }

    public void destroy() { listener = null; }
}
