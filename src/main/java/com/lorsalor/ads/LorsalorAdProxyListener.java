/*
 * Callbacks handed through the proxy to each network wrapper it builds.
 */
package com.lorsalor.ads;

public interface LorsalorAdProxyListener {
	public void onInternalError();
	public void onReceiveAd();
	public void onFailedToReceiveAd();
	public void onPresentScreen();
	public void onDismissAdScreen();
}
