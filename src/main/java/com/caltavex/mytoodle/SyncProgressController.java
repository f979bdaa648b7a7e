/*
 * Shows the progress bar while any account of the app's type is actively syncing with the app's
 * provider, and hides it otherwise. start refreshes the state once and then registers for
 * active-sync status changes. stop removes that registration using the saved handle, so it must
 * come after start. Each refresh also tells the listener when no sync is running.
 */
package com.caltavex.mytoodle;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Start/stop the background sync progress indicator.
 */
public class SyncProgressController implements SyncStatusObserver {

    private Activity activity;
    private ProgressBar progressBar;
    private Object statusHandle;
    private SyncStateListener listener;

    public SyncProgressController(Activity activity, ProgressBar progressBar, SyncStateListener listener) {
        this.activity = activity;
        this.progressBar = progressBar;
        this.listener = listener;
    }

    public void start() {
        updateSyncState();
        statusHandle = ContentResolver.addStatusChangeListener(
                ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, this);
    }

    public void stop() {
        ContentResolver.removeStatusChangeListener(statusHandle);
    }

    private void updateSyncState() {
        AccountManager accountManager = AccountManager.get(activity);
        Account[] accounts = accountManager.getAccountsByType("com.caltavex.mytoodle");
        boolean active = false;
        for (Account a : accounts) {
            if (ContentResolver.isSyncActive(a, "com.caltavex.mytoodle.provider")) {
                active = true;
                break;
            }
        }
        // When offline, the bar is hidden whatever the sync manager reports.
        if (!TaskListActivity.isNetworkAvailable(activity)) {
            active = false;
            Log.d("SyncAnimation", "not online, we won't be syncing anyway");
        }
        final boolean visible = active;
        // Status callbacks can arrive off the main thread, so the view change is posted to the UI
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });

        // Fires on every idle refresh, including the first one from start, not only when the state
        // changes from active.
        if (!active && listener != null) {
            listener.onSyncIdle();
        }
    }

    @Override
    public void onStatusChanged(int which) {
        updateSyncState();
    }

    interface SyncStateListener {
        void onSyncIdle();
    }
}
