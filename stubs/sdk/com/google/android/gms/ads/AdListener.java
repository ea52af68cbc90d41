/* Stand-in for the ad network SDK (not the real one): only the members that the Lorsalor wrappers call. A load with an app id reports success to its listener on the main looper; an empty or missing id reports failure. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}
    public void onAdFailedToLoad(int errorCode) {}
    public void onAdOpened() {}
    public void onAdClosed() {}
    public void onAdLeftApplication() {}
}
