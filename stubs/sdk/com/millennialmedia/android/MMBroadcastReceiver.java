/* Stand-in for the ad network SDK (not the real one): only the members that the Lorsalor wrappers call. A load with an app id reports success to its listener on the main looper; an empty or missing id reports failure. */
package com.millennialmedia.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class MMBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_INTENT_STARTED = "millennialmedia.action.ACTION_INTENT_STARTED";

    public static IntentFilter createIntentFilter() {
        return new IntentFilter(ACTION_INTENT_STARTED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_INTENT_STARTED.equals(intent.getAction())) {
            intentStarted(null, intent.getStringExtra("intentId"));
        }
    }

    public void intentStarted(MMAd ad, String intentId) {
    }
}
