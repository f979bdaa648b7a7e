/*
 * A WebView that sends the back key to one optional BackKeyListener. Before the input method sees
 * the key, a fresh back press is tracked, and its matching release fires the listener, so the
 * listener runs even while the soft keyboard is open. onKeyUp covers back releases that reach the
 * view the normal way.
 */
package com.caltavex.mytoodle.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebView;

public class ToodleWebView extends WebView {

	/**
	 * Null until setBackKeyListener is called; while it is null, onKeyUp passes the back key on to
	 * WebView.
	 */
	private BackKeyListener backKeyListener;

	public ToodleWebView(Context context) {
		super(context);
	}

	public ToodleWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBackKeyListener(BackKeyListener listener) {
		this.backKeyListener = listener;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			log("Back key pressed!");
			if (backKeyListener != null) {
				backKeyListener.onBackKey();
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@SuppressWarnings("UnusedDeclaration")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	//
	// Handles the back key before the input method gets a chance to consume it.
	//
	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent keyEvent) {
		log("dispatchKeyEventPreIme(" + keyEvent + ")");
		int keyCode = keyEvent.getKeyCode();
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			KeyEvent.DispatcherState state = getKeyDispatcherState();
			if (state != null) {
				if (keyEvent.getAction() == KeyEvent.ACTION_DOWN
						&& keyEvent.getRepeatCount() == 0) {
					// Tracking the first down event lets the later up event be matched to the same
					// press; repeated down events are not tracked again.
					state.startTracking(keyEvent, this);
					return true;
				} else if (keyEvent.getAction() == KeyEvent.ACTION_UP
						&& !keyEvent.isCanceled()
						&& state.isTracking(keyEvent)) {
					if (backKeyListener != null) {
						backKeyListener.onBackKey();
					}
					return true;
				}
			}
		}
		return super.dispatchKeyEventPreIme(keyEvent);
	}

	private static void log(String s) {
		// no op
	}

}
