/*
 * Receives events from LorsalorWebView and its bridge: URL interception, load, error, close, open,
 * page data, URL changes and protocol detection.
 */
package com.lorsalor.ads;

public interface LorsalorWebViewCallback {
	public boolean shouldOverrideUrlLoading(LorsalorWebView view, String url);

	public void onLoaded();

	public void onClose(boolean destroy);

	public void onOpen(String url);

	public void onError();

	public void onData(String data);

	public void onUrlChange(String url);
	public void hasLorsalorProtocol(Boolean hasProtocol);
}
