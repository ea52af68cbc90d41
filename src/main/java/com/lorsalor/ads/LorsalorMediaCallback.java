/*
 * Declares the events a LorsalorMediaView reports to its owner: proxy and HTML ad loads and
 * errors, general and media errors, clicks, visibility, closing, and onEnd, which returns a
 * Boolean, each passing the view that raised it.
 */
package com.lorsalor.ads;

public interface LorsalorMediaCallback {

    public void onProxyAdError(LorsalorMediaView mediaView);

    public void onProxyAdLoaded(LorsalorMediaView mediaView);

    public void onGeneralError(LorsalorMediaView mediaView);

    public Boolean onEnd(LorsalorMediaView mediaView);

    public void onHtmlAdError(LorsalorMediaView mediaView);

    public void onHtmlAdLoaded(LorsalorMediaView mediaView);

    public void onAdClose(LorsalorMediaView mediaView, boolean forceClose);

    public void onProxyAdClosed(LorsalorMediaView mediaView);

    public void onAdClicked(final LorsalorMediaView mediaView);

    public void onVisible(LorsalorMediaView mediaView, boolean isLorsalorRedirect);

    public void onVisible(LorsalorMediaView mediaView);

	public void onMediaError(LorsalorMediaView mediaView, int errorCode);

}
