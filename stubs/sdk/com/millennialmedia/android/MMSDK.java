/* Stand-in for the ad network SDK (not the real one): only the members that the Lorsalor wrappers call. A load with an app id reports success to its listener on the main looper; an empty or missing id reports failure. */
package com.millennialmedia.android;

import android.content.Context;

public class MMSDK {
    static boolean broadcastEvents = false;

    public static void initialize(Context context) {
    }

    public static void setBroadcastEvents(boolean enable) {
        broadcastEvents = enable;
    }

    public static int getDefaultAdId() {
        return 0x4D4D;
    }

    /** Answers a request: success with an app id, failure without one. */
    static void request(final MMAd ad, final String apid, final RequestListener listener) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener == null) return;
                if (apid != null && !apid.isEmpty()) listener.requestCompleted(ad);
                else listener.requestFailed(ad, new MMException(MMException.INVALID_APID));
            }
        });
    }
}
