/*
 * Replaces ContentResolver's sync status listener registration with a static list, and lets a test
 * run requested syncs by hand. addStatusChangeListener returns the callback itself as the handle,
 * so removeStatusChangeListener removes by that same object. runRequestedSyncs calls
 * ToodledoSyncAdapter directly for each app account with pending requests, clears the count, then
 * notifies every listener. The Resetter clears both Robolectric's resolver state and the list
 * between tests.
 */
package com.caltavex.mytoodle;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.SyncResult;
import android.content.SyncStatusObserver;

import com.caltavex.mytoodle.syncadapter.ToodledoSyncAdapter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * The platform's sync status listeners, which Robolectric's ContentResolver lacks (its content
 * service is null there, so addStatusChangeListener throws). For tests that resume the task list:
 * {@code @Config(shadows = SyncStatusShadow.class)}.
 */
@Implements(ContentResolver.class)
public class SyncStatusShadow extends ShadowContentResolver {
	private static final String AUTHORITY = "com.caltavex.mytoodle.provider";
	/**
	 * Static, so it outlives any one activity. Only reset empties it.
	 */
	private static final List<SyncStatusObserver> observers = new ArrayList<>();

	@Implementation
	protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
		// The mask is ignored, so every listener receives every notification.
		observers.add(callback);
		return callback;
	}

	@Implementation
	protected static void removeStatusChangeListener(Object handle) {
		observers.remove(handle);
	}

	/**
	 * Runs each sync requested for an account of the app, as the sync manager would (Robolectric
	 * only records the request, and counts it active until then), and tells the listeners it ended.
	 */
	public static void runRequestedSyncs() {
		Application app = RuntimeEnvironment.getApplication();
		for (Account account : AccountManager.get(app).getAccountsByType("com.caltavex.mytoodle")) {
			Status status = getStatus(account, AUTHORITY);
			// Accounts with no recorded request are skipped.
			if (status != null && status.syncRequests > 0) {
				new ToodledoSyncAdapter(app, true).onPerformSync(account, status.syncExtras, AUTHORITY,
						app.getContentResolver().acquireContentProviderClient(AUTHORITY), new SyncResult());
				// Clearing the count marks the request done, so a second call does not sync the
				// account again.
				status.syncRequests = 0;
			}
		}
		// Iterates over a copy, so a listener that unregisters while being notified does not
		// disturb the loop.
		for (SyncStatusObserver observer : new ArrayList<>(observers))
			observer.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
	}

	@Resetter
	public static void reset() {
		ShadowContentResolver.reset();
		observers.clear();
	}
}
