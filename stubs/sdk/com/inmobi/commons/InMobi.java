/* Stand-in for the ad network SDK (not the real one): only the members that the Lorsalor wrappers call. A load with an app id reports success to its listener on the main looper; an empty or missing id reports failure. */
package com.inmobi.commons;

import android.app.Activity;

public class InMobi {
    public static String appId;

    public static void initialize(Activity activity, String appId) {
        InMobi.appId = appId;
    }
}
