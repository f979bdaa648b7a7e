package com.caltavex.mytoodle.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Sync service for the Toodledo sync adapter
 * 
 */
public class SyncService extends Service {

	/**
	 * All service instances share one adapter. The lock stops concurrent onCreate calls from
	 * building two.
	 */
	private static final Object lock = new Object();
	private static ToodledoSyncAdapter adapter = null;

	@Override
	public void onCreate() {
		synchronized (lock) {
			if (null == adapter) {
				adapter = new ToodledoSyncAdapter(getApplicationContext(), true);
			}
		}
	}

	/**
	 * Return an object that allows the system to invoke the sync adapter.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// onCreate runs before onBind, so adapter is set by now.
		return adapter.getSyncAdapterBinder();
	}

}
