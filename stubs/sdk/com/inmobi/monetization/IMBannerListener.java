/* Stand-in for the ad network SDK (not the real one): only the members that the Lorsalor wrappers call. A load with an app id reports success to its listener on the main looper; an empty or missing id reports failure. */
package com.inmobi.monetization;

import java.util.Map;

public interface IMBannerListener {
    void onBannerInteraction(IMBanner banner, Map<String, String> params);
    void onBannerRequestFailed(IMBanner banner, IMErrorCode error);
    void onBannerRequestSucceeded(IMBanner banner);
    void onDismissBannerScreen(IMBanner banner);
    void onLeaveApplication(IMBanner banner);
    void onShowBannerScreen(IMBanner banner);
}
