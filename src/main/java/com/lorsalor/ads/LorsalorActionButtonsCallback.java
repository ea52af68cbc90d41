package com.lorsalor.ads;

public interface LorsalorActionButtonsCallback {
	
	/***
	 * Called when the user pressed the "close" icon.
	 * @param confirmed Always false.
	 */
	public void onClose(LorsalorActionButtons buttons, boolean confirmed);
	/**
	 * muted is the state before this tap; the buttons flip it afterwards.
	 */
	public void onMute(LorsalorActionButtons buttons, boolean muted);
}
