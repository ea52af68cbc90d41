/* Stand-in for the ad network SDK (not the real one): only the members that the Lorsalor wrappers call. A load with an app id reports success to its listener on the main looper; an empty or missing id reports failure. */
package com.inmobi.monetization;

import java.util.Map;

public interface IMInterstitialListener {
    void onDismissInterstitialScreen(IMInterstitial interstitial);
    void onInterstitialFailed(IMInterstitial interstitial, IMErrorCode error);
    void onInterstitialInteraction(IMInterstitial interstitial, Map<String, String> params);
    void onInterstitialLoaded(IMInterstitial interstitial);
    void onLeaveApplication(IMInterstitial interstitial);
    void onShowInterstitialScreen(IMInterstitial interstitial);
}
