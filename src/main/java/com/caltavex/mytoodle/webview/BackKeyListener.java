/*
 * Callback contract for back-key presses, implemented by the web view's JavaScript bridge.
 */
package com.caltavex.mytoodle.webview;

public interface BackKeyListener {

	/**
	 * Invoked when the back key is pressed.
	 */
	public void onBackKey();
}
