/* Stand-in for the ad network SDK (not the real one): only the members that the Lorsalor wrappers call. A load with an app id reports success to its listener on the main looper; an empty or missing id reports failure. */
package com.millennialmedia.android;

import android.app.Activity;
import android.view.View;

/** A plain banner: a solid box; a tap is reported as a single tap. */
public class MMAdView extends View implements MMAd {
    private String apid;
    private RequestListener listener;

    public MMAdView(Activity activity) {
        super(activity);
        setBackgroundColor(0xFF6A1B9A);
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (listener != null) listener.onSingleTap(MMAdView.this);
            }
        });
    }

    public void setApid(String apid) { this.apid = apid; }

    public void setWidth(int width) { setMinimumWidth(width); }

    public void setHeight(int height) { setMinimumHeight(height); }

    public void setListener(RequestListener listener) { this.listener = listener; }

    public void setMMRequest(MMRequest request) {}

    public void getAd() {
        MMSDK.request(this, apid, listener);
    }
}
