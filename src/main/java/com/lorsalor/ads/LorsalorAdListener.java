/*
 * Callbacks for an ad view's lifecycle: load (returning a boolean), error with code, show, click
 * and close.
 */
package com.lorsalor.ads;

public interface LorsalorAdListener {
    
    boolean onAdLoaded(LorsalorAdView adView);
    void onAdError(LorsalorAdView adView, int errorCode);
    void onAdShow(LorsalorAdView adView);
    void onAdClick(LorsalorAdView adView);
    void onAdClose(LorsalorAdView adView);
    
}
