/*
 * Shows the tasks tied to a place when the device enters that place's location fence. Provider
 * changes and boot completion re-register the fences through RegisterFenceIntentService, but only
 * while the location preference is on and fine location permission is granted. A GEOFENCE_ENTER
 * broadcast carries a fence state. When that state is TRUE, the fence key is looked up as a
 * location, its open tasks are queried under the list filter preferences, and one notification
 * under id 5 lists them. Any other state cancels id 5. onReceive stores the context in a field
 * that buildTaskSelection relies on, so onReceive must run first.
 */
package com.caltavex.mytoodle.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.awareness.fence.FenceState;
import com.caltavex.mytoodle.ListSortManager;
import com.caltavex.mytoodle.R;
import com.caltavex.mytoodle.TaskFilterBuilder;
import com.caltavex.mytoodle.TaskListActivity;
import com.caltavex.mytoodle.filter.LocationFilter;
import com.caltavex.mytoodle.provider.LocationTable;
import com.caltavex.mytoodle.provider.LocationWrapper;
import com.caltavex.mytoodle.provider.TaskWrapper;
import com.caltavex.mytoodle.provider.TasksContract;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InlinedApi")
public class LocationNotificationReceiver extends BroadcastReceiver {

	/**
	 * Set to true to log each step under the LocationNotifReceiver tag.
	 */
	private static boolean debug = false;
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {

		this.context = context;

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);

		String action = intent.getAction();

		if (action.equals("com.caltavex.mytoodle.action.PROVIDER_CHANGED")
				|| action.equals(Intent.ACTION_BOOT_COMPLETED)) {

			if (debug)
				Log.d("LocationNotifReceiver",
						"received action:" + action);

			// Without the permission no fences are registered, even with the preference on.
			if (settings.getBoolean("preference_notification_location", false)
					&& ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {

				RegisterFenceIntentService.start(this.context, new Intent());

			} else
				if (debug)
					Log.d("LocationNotifReceiver", "location notification disabled");
		} else if (action
				.equals("com.caltavex.mytoodle.GEOFENCE_ENTER")) {

			if (debug)
				Log.d("LocationNotifReceiver",
						"GEOFENCE_ENTER");

			// The permission is not checked again here. Turning the preference off stops
			// notifications from fences that are already registered.
			if (settings.getBoolean("preference_notification_location", false)) {
				handleFenceState(context, intent);
			} else {
				if (debug)
					Log.d("LocationNotifReceiver",
						"location notification disabled");
			}

		}

	}

	private void handleFenceState(Context context, Intent intent) {

		FenceState state = FenceState.extract(intent);

		// Any state other than TRUE, including FALSE and UNKNOWN, removes the location
		// notification.
		if (state.getCurrentState() == FenceState.TRUE)
			notifyLocationTasks(context, state.getFenceKey());
		else {
			NotificationManager notifManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notifManager.cancel(5);
		}

	}

	private LocationWrapper findLocation(Context context, String fenceKey){
		LocationWrapper location = null;
		// The fence key is matched against the serverid column. When several rows match, the last
		// one read wins, and null comes back when none match.
		Cursor itemCursor = context.getContentResolver().query(
				LocationTable.contentUri,
				null,
				"serverid=?",
				new String[] {fenceKey},
				null);
		while (itemCursor.moveToNext()) {
			location = new LocationWrapper();
			location.readFromCursor(itemCursor);
		}
		itemCursor.close();
		return location;
	}

	private void notifyLocationTasks(Context context, String fenceKey) {

		if (debug)
			Log.d("LocationNotifReceiver", "notifyTasks:fenceKey="+fenceKey);
		LocationWrapper location = findLocation(context, fenceKey);
		// A missing location returns without cancelling id 5, so a notification already shown
		// stays up.
		if (location == null) {
			Log.i("LocationNotifReceiver", "can't find location, should be deleted");
			return;
		}

		List<TaskWrapper> tasks = queryTasksAtLocation(context, location);

		if (tasks.size() == 0) {
			if (debug)
				Log.i("LocationNotifReceiver", "no tasks");
			return;
		}

		// Example: a location with two open tasks gets its name as the title and 2 as content
		// info. The first task's title becomes the collapsed text and ticker, and both titles
		// become inbox lines.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Toodledo")
				.setSmallIcon(R.drawable.ic_notification);
		String paneTitle = location.getLocation().name;
		builder.setContentTitle(paneTitle);
		if (tasks.size() > 1)
			builder.setContentInfo(String.valueOf(tasks.size()));
		NotificationCompat.InboxStyle paneStyle = new NotificationCompat.InboxStyle();
		paneStyle.setBigContentTitle(paneTitle);

		int ix = 1;
		for (TaskWrapper task : tasks) {
			if (ix == 1) {
				builder.setContentText(task.getTask().title);
				builder.setTicker(task.getTask().title);
			}
			paneStyle.addLine(task.getTask().title);
			ix++;
		}

		builder.setStyle(paneStyle)
			.setDefaults(Notification.DEFAULT_VIBRATE
				| Notification.DEFAULT_LIGHTS);

		// Uses the same ringtone preference as task reminders. Sound is added only if a ringtone
		// is resolved.
		Uri alarmUri = Uri.parse(PreferenceManager
				.getDefaultSharedPreferences(context).getString(
						"preference_notification_alarm_ringtone", ""));
        Ringtone ringtone = RingtoneManager.getRingtone(context, alarmUri);

        if (ringtone != null) {
            Log.d("LocationNotifReceiver", "ringtone=" + ringtone.getTitle(context)
                    + ",type=" + ringtone.getStreamType());
            builder.setSound(alarmUri, ringtone.getStreamType());
        }
        
		builder.setAutoCancel(true);

		NotificationManager notifManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		if (debug)
			Log.d("LocationNotifReceiver", "notifyTasks:tasks.size=" + tasks.size());

		if (tasks.size() == 1) {

			// only one task, notification click will bring it up in editor
			Uri viewUri = ContentUris.withAppendedId(
					TasksContract.contentUri, tasks.get(0)
							.getId());
			Intent launchIntent = new Intent(
					Intent.ACTION_EDIT, viewUri);
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			builder.setContentIntent(PendingIntent.getActivity(context, 0,
					launchIntent, PendingIntent.FLAG_UPDATE_CURRENT));

		} else {

			// multiple tasks for this location, notification will bring up
			// the task list filtered by this location
			Intent launchIntent = new Intent(
					context,
					TaskListActivity.class);
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			launchIntent.putExtra("com.caltavex.mytoodle.viewby",
					new LocationFilter().toString());
			// The location id passed as the filter, together with LocationFilter as the view,
			// narrows the list to the place the fence stands for.
			launchIntent.putExtra("com.caltavex.mytoodle.filter",
					location.getLocation().id);
			builder.setContentIntent(PendingIntent.getActivity(context, 0,
					launchIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		}

		if (tasks.size() > 0) {
			notifManager.notify(5,
					builder.build());
		} else
			notifManager.cancel(5);

	}

	// get tasks at a location based on list sort prefs
	private List<TaskWrapper> queryTasksAtLocation(Context context,
			LocationWrapper location) {

		List<TaskWrapper> result = new ArrayList<TaskWrapper>();
		ArrayList<String> whereArgs = new ArrayList<String>();
		// The location id must be the first argument because it fills the leading "location=?".
		// Each TaskFilterBuilder call then appends its own arguments after it, in order.
		whereArgs.add(String.valueOf(location.getLocation().id));

		String selection = buildTaskSelection(whereArgs);

		// No sort order is given, so the tasks, and therefore the inbox lines, come in the
		// provider's default order.
		Cursor itemCursor = context.getContentResolver().query(
				TasksContract.contentUri, null, selection,
				whereArgs.toArray(new String[whereArgs.size()]), null);
		while (itemCursor.moveToNext()) {
			TaskWrapper task = new TaskWrapper();
			task.readFromCursor(itemCursor);
			result.add(task);
		}
		itemCursor.close();

		return result;

	}

	private String buildTaskSelection(ArrayList<String> args) {

		ListSortManager sortPrefs = new ListSortManager(context);
		// Selects the stored list preferences of the location view. Their future, context and
		// recently-completed settings feed the filters below.
		sortPrefs.setFolder(new LocationFilter());
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

		// Starts with the location and open-task condition. The date filter's hide-future value
		// comes from a string preference parsed with Integer.valueOf and defaulting to 6, so a
		// non-numeric value throws NumberFormatException.
		String where = "location=? and completed=0";

		where = TaskFilterBuilder.appendDateFilter(where, args,
				sortPrefs.getStore().isShowFuture(), Integer.valueOf(settings.getString("preference_hide_future_tasks", String.valueOf(6))),
				sortPrefs.getStore().isIndented());
		where = TaskFilterBuilder.appendContextFilter(where, args,
				sortPrefs.getStore().getContextFilter(), sortPrefs.getStore().isIndented());
		where = TaskFilterBuilder.appendCompletedFilter(where, args,
				sortPrefs.getStore().getShowRecentlyCompleted(), sortPrefs.getStore().isIndented());

		return where;

	}
}
