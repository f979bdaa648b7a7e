/*
 * Refreshes locally cached data during sync, but only when the app can read external storage.
 * checkUpdates casts the application context to ToodledoApplication, and each enabled feature gets
 * its own updater. The order is habits, then outlines, then lists. Each updater is asked
 * checkForUpdate() first, and downloadUpdate() is called only when that returns true. Without the
 * permission, none of the updaters is created, even for enabled features.
 */
package com.caltavex.mytoodle.syncadapter;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.caltavex.mytoodle.ToodledoApplication;
import com.caltavex.mytoodle.d.HabitsUpdater;
import com.caltavex.mytoodle.d.ListsUpdater;
import com.caltavex.mytoodle.d.OutlinesUpdater;
import com.caltavex.mytoodle.util.ToodleLogger;

/**
 * Responsible for checking whether any of the local cached data has become out of date and needs refreshing.
 */
public class UpdateChecker {
	
	private ToodleLogger logger = new ToodleLogger("SyncUpdaters", false);

	/**
	 * The application context must be a ToodledoApplication, or the cast throws
	 * ClassCastException. Each feature's check runs on its own, so habits still updates when
	 * outlines is disabled.
	 */
	public void checkUpdates(Context context) {
		ToodledoApplication app = (ToodledoApplication) context.getApplicationContext();
		boolean hasStoragePermission = hasStoragePermission(context);
		if (hasStoragePermission) {
			if (app.isHabitsEnabled()) updateHabits(context);
			if (app.isOutlinesEnabled()) updateOutlines(context);
			if (app.isListsEnabled()) updateLists(context);
		}
	}

	private void updateOutlines(Context context) {
		OutlinesUpdater outlineUpdater = new OutlinesUpdater(context);
		logger.debug("Checking if updates available for outlines.");
		boolean hasUpdate = outlineUpdater.checkForUpdate();
		if (hasUpdate) {
			logger.debug("Downloading update for outlines.");
			outlineUpdater.downloadUpdate();
		}
	}
	
	private void updateLists(Context context) {
		ListsUpdater updater = new ListsUpdater(context);
		logger.debug("Checking if updates available for lists.");
		boolean hasUpdate = updater.checkForUpdate();
		if (hasUpdate) {
			logger.debug("Downloading update for lists.");
			updater.downloadUpdate();
		}
	}

	private void updateHabits(Context context) {
		HabitsUpdater habitsUpdater = new HabitsUpdater(context);
		logger.debug("Checking if updates available for habits.");				
		boolean hasUpdate = habitsUpdater.checkForUpdate();
		if (hasUpdate) {
			logger.debug("Downloading update for habits.");
			habitsUpdater.downloadUpdate();
		}
	}
	
	/**
	 * checkCallingOrSelfPermission also passes when the calling process holds
	 * READ_EXTERNAL_STORAGE, not only this app.
	 */
	private boolean hasStoragePermission(Context context) {
		return (context.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) 
				== PackageManager.PERMISSION_GRANTED);
	}

}
