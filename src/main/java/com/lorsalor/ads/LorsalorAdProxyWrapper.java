package com.lorsalor.ads;

import android.view.View;

/**
 * Lifecycle shared by the per-network wrappers that LorsalorAdProxy builds.
 */
public interface LorsalorAdProxyWrapper {
	public void display();
	public void resume();
	public void pause();
	public void destroy();
	public View  getView();
}
