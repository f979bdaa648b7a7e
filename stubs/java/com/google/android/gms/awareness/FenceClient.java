// Stand-in for Google Play services, written for this app (not the real library).
// Fences are kept as proximity alerts of the platform LocationManager; see
// fence.FenceProximityReceiver.
package com.google.android.gms.awareness;

import android.content.Context;

import com.google.android.gms.awareness.fence.FenceProximityReceiver;
import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.tasks.Task;

public class FenceClient {

	private final Context context;

	FenceClient(Context context) {
		this.context = context;
	}

	/**
	 * Adds and removes the requested fences at once. The returned task has already succeeded, or
	 * has failed with the exception thrown while registering (for example a SecurityException
	 * without the location permission).
	 */
	public Task<Void> updateFences(FenceUpdateRequest request) {
		try {
			FenceProximityReceiver.update(context, request);
			return new Task<Void>(null, null);
		} catch (Exception e) {
			return new Task<Void>(null, e);
		}
	}
}
