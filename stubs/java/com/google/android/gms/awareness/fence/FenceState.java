// Stand-in for Google Play services, written for this app (not the real library).
package com.google.android.gms.awareness.fence;

import android.content.Intent;

public class FenceState {

	/**
	 * There is no UNKNOWN constant here. In the real class it is 0, the value extract gives when
	 * the state extra is missing.
	 */
	public static final int FALSE = 1;
	public static final int TRUE = 2;

	/** Extras that FenceProximityReceiver fills into the app's fence intent. */
	static final String EXTRA_FENCE_KEY = "com.google.android.gms.awareness.fence.FENCE_KEY";
	static final String EXTRA_CURRENT_STATE = "com.google.android.gms.awareness.fence.CURRENT_STATE";

	private final String fenceKey;
	private final int currentState;

	private FenceState(String fenceKey, int currentState) {
		this.fenceKey = fenceKey;
		this.currentState = currentState;
	}

	/** Reads the key and state of the fence intent. Missing extras give a null key and state 0. */
	public static FenceState extract(Intent intent) {
		return new FenceState(intent.getStringExtra(EXTRA_FENCE_KEY),
				intent.getIntExtra(EXTRA_CURRENT_STATE, 0));
	}

	public int getCurrentState() {
		return currentState;
	}

	public String getFenceKey() {
		return fenceKey;
	}
}
