/* Stand-in for the ad network SDK (not the real one): only the members that the Lorsalor wrappers call. A load with an app id reports success to its listener on the main looper; an empty or missing id reports failure. */
package com.millennialmedia.android;

/** What the banner and the interstitial have in common: an app id and a listener. */
public interface MMAd {
    void setApid(String apid);
    void setListener(RequestListener listener);
    void setMMRequest(MMRequest request);
}
