// Stand-in for Google Play services, written for this app (not the real library).
package com.google.android.gms.awareness.fence;

import android.app.PendingIntent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FenceUpdateRequest {

	/** One fence to add, applied in order. */
	static final class Operation {
		final String key;
		final AwarenessFence fence;
		final PendingIntent pendingIntent;

		Operation(String key, AwarenessFence fence, PendingIntent pendingIntent) {
			this.key = key;
			this.fence = fence;
			this.pendingIntent = pendingIntent;
		}
	}

	final List<Operation> operations;

	FenceUpdateRequest(List<Operation> operations) {
		this.operations = operations;
	}

	/**
	 * This Builder only adds fences. The real one also has removeFence, so a fence cannot be
	 * removed through a request here.
	 */
	public static class Builder {

		private final List<Operation> operations = new ArrayList<Operation>();

		/**
		 * When the fence's state changes, pendingIntent is sent with the key and the new state,
		 * which FenceState.extract reads back. A fence with the same key is replaced.
		 */
		public Builder addFence(String fenceKey, AwarenessFence fence, PendingIntent pendingIntent) {
			operations.add(new Operation(fenceKey, fence, pendingIntent));
			return this;
		}

		public FenceUpdateRequest build() {
			return new FenceUpdateRequest(
					Collections.unmodifiableList(new ArrayList<Operation>(operations)));
		}
	}
}
