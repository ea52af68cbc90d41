/* Stand-in for the ad network SDK (not the real one): only the members that the Lorsalor wrappers call. A load with an app id reports success to its listener on the main looper; an empty or missing id reports failure. */
package com.inmobi.monetization;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/** A plain banner: a solid box; a tap reports that the ad left the application. */
public class IMBanner extends View {
    private final String appId;
    private IMBannerListener listener;

    public IMBanner(Activity activity, String appId, int slotSize) {
        super(activity);
        this.appId = appId;
        setBackgroundColor(0xFF1565C0);
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (listener != null) listener.onLeaveApplication(IMBanner.this);
            }
        });
    }

    public void setIMBannerListener(IMBannerListener listener) { this.listener = listener; }

    public void loadBanner() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener == null) return;
                if (appId != null && !appId.isEmpty()) listener.onBannerRequestSucceeded(IMBanner.this);
                else listener.onBannerRequestFailed(IMBanner.this, IMErrorCode.INVALID_REQUEST);
            }
        });
    }

    public void destroy() { listener = null; }
}
