// Stand-in for Google Play services, written for this app (not the real library).
// A task that is already finished when it is created, either with a result or with an exception.
// As in the real library, listeners run on the main thread, posted after the call that adds them.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Unlike the real abstract Task, this one is built directly and has no getResult, isSuccessful or
 * completion listeners.
 */
public class Task<TResult> {

	private final TResult result;
	private final Exception exception;

	/** A finished task: failed if exception is not null, otherwise successful with result. */
	public Task(TResult result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
		if (exception == null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onSuccess(result);
				}
			});
		}
		return this;
	}

	public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
		if (exception != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onFailure(exception);
				}
			});
		}
		return this;
	}
}
