/* Stand-in for the ad network SDK (not the real one): only the members that the Lorsalor wrappers call. A load with an app id reports success to its listener on the main looper; an empty or missing id reports failure. */
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    final int width, height;

    AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
