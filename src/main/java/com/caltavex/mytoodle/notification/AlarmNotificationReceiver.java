/*
 * Schedules and posts task reminders. A task's reminder moment is its due date and time, minus its
 * remind minutes, shifted by the default time zone offset. scheduleNextAlarm picks the earliest
 * such moment still in the future and sets one alarm that broadcasts NOTIFY_ALARM back to this
 * receiver. When that alarm arrives, notifyDueTasks posts one notification per task whose reminder
 * fell in the last two minutes, and then the next alarm is scheduled. Time, date, zone, locale and
 * provider changes only reschedule.
 */
package com.caltavex.mytoodle.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.caltavex.mytoodle.CompatUtils;
import com.caltavex.mytoodle.DateUtils;
import com.caltavex.mytoodle.R;
import com.caltavex.mytoodle.SpanInfo;
import com.caltavex.mytoodle.provider.TaskWrapper;
import com.caltavex.mytoodle.provider.TasksContract;
import com.caltavex.mytoodle.sort.DueDateSort;
import com.caltavex.mytoodle.sort.ReminderTimeComparator;
import com.caltavex.mytoodle.toodledo.model.Task;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

public class AlarmNotificationReceiver extends BroadcastReceiver {

	private DateFormat dateFormat;

	public AlarmNotificationReceiver() {
		dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG,
				DateFormat.LONG);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		// reschedule the timer on certain actions
		if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)
				|| action.equals(Intent.ACTION_DATE_CHANGED)
				|| action.equals(Intent.ACTION_TIME_CHANGED)
				|| action.equals(Intent.ACTION_LOCALE_CHANGED)
				|| action.equals("com.caltavex.mytoodle.action.PROVIDER_CHANGED"))
			scheduleNextAlarm(context);

		// alarm has gone off, post notifications
		else if (action.equals("com.caltavex.mytoodle.NOTIFY_ALARM")) {
			// Posting comes before rescheduling. scheduleNextAlarm only considers reminders
			// strictly after now, so the one that just fired is passed over and the next one is
			// chosen.
			notifyDueTasks(context);
			scheduleNextAlarm(context);
		}

	}

	/**
	 * Loads every task that can carry a reminder: not locally deleted, not completed, with a
	 * positive remind offset and a due date set. Each row becomes a TaskWrapper, and the cursor is
	 * closed before returning.
	 */
	private List<TaskWrapper> getTasksWithReminders(Context context) {

		List<TaskWrapper> result = new ArrayList<TaskWrapper>();
		String where = "localdeleted=0";
		where += " and completed = 0";
		where += " and remind > 0";
		where += " and duedate > 0";
		Cursor itemCursor = context.getContentResolver().query(
				TasksContract.contentUri, null, where, null,
				null);

		while (itemCursor.moveToNext()) {
			TaskWrapper task = new TaskWrapper();
			task.readFromCursor(itemCursor);
			result.add(task);
		}
		itemCursor.close();

		return result;

	}

	private void scheduleNextAlarm(Context context) {

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		// With reminders turned off nothing is scheduled here, and an alarm set earlier is not
		// cancelled.
		if (!settings.getBoolean("preference_notification_alarm", false))
			return;

		long nextAlarm = Long.MAX_VALUE;
		List<TaskWrapper> tasks = getTasksWithReminders(context);
		long now = System.currentTimeMillis();
		long reminderDateTime;

		for (TaskWrapper task : tasks) {

			// Example: a remind of 15 minutes subtracts 15 * 60 * 1000 = 900,000 ms. Then, in a
			// zone two hours ahead of UTC, getOffset returns 7,200,000, and the result moves two
			// more hours earlier. getTasksDueNow must apply the same formula, or a fired alarm
			// would find no task in its window.
			reminderDateTime = DateUtils.combineDateAndTime(task.getTask().duedate,
					task.getTask().duetime) - (task.getTask().remind * 60L * 1000L);
			reminderDateTime -= TimeZone.getDefault().getOffset(
					reminderDateTime);
			// The strict comparison with now drops reminders already due or past. Long.MAX_VALUE
			// stays as the sentinel only if no later reminder exists.
			if (reminderDateTime < nextAlarm && reminderDateTime > now)
				nextAlarm = reminderDateTime;

		}

		// there are no events
		if (nextAlarm == Long.MAX_VALUE)
			return;

		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, AlarmNotificationReceiver.class);
		i.setAction("com.caltavex.mytoodle.NOTIFY_ALARM");
		// The same intent and request code yield the same pending intent, so cancelling it and
		// then setting it replaces any previous reminder alarm with this one.
		PendingIntent alarm = PendingIntent.getBroadcast(context, 0, i, 0);

		// cancel any pending alarms
		am.cancel(alarm);
		CompatUtils.setAlarm(am, nextAlarm, alarm);

	}

	private List<TaskWrapper> getTasksDueNow(Context context) {

		List<TaskWrapper> tasks = getTasksWithReminders(context);
		List<TaskWrapper> result = new ArrayList<TaskWrapper>();

		long now = System.currentTimeMillis();
		long reminderDateTime;

		for (TaskWrapper task : tasks) {

			reminderDateTime = DateUtils.combineDateAndTime(task.getTask().duedate,
					task.getTask().duetime) - (task.getTask().remind * 60L * 1000L);
			reminderDateTime -= TimeZone.getDefault().getOffset(
					reminderDateTime);

			// Only reminders in the two minutes up to now count. With the alarm firing at
			// 10:00:30, a reminder at 10:00:00 is included, while one at 9:58:00 is 150,000 ms
			// old, more than 120,000, and is left out.
			if (reminderDateTime <= now && reminderDateTime >= now - 2 * 60
					* 1000)
				result.add(task);

		}

		return result;

	}

	private void notifyDueTasks(Context context) {

		List<TaskWrapper> tasks = getTasksDueNow(context);

		// there are no events
		if (tasks.size() == 0)
			return;

		// One builder serves every task. postTaskAlarm overwrites its title, text and content
		// intent before each build, so the shared sound, lights and auto-cancel settings carry
		// over.
		Collections.sort(tasks, new ReminderTimeComparator());
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);

		NotificationCompat.Builder builder = buildAlarmNotification(context, settings);

		for (TaskWrapper task : tasks) {
			postTaskAlarm(context, settings, builder, task);
		}

	}

	private NotificationCompat.Builder buildAlarmNotification(Context context,
			SharedPreferences settings) {

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context, "Toodledo");

		builder.setDefaults(Notification.DEFAULT_VIBRATE
				| Notification.DEFAULT_LIGHTS);

		Uri alarmUri = Uri.parse(settings.getString(
				"preference_notification_alarm_ringtone", ""));
		// The sound is set only when RingtoneManager resolves the preferred ringtone. Otherwise
		// only the vibrate and lights defaults apply.
		Ringtone ringtone = RingtoneManager.getRingtone(context, alarmUri);
		if (ringtone != null) {
			Log.d("AlarmReceiver", "ringtone=" + ringtone.getTitle(context)
					+ ",type=" + ringtone.getStreamType());
			builder.setSound(alarmUri, ringtone.getStreamType());
		}

		builder.setAutoCancel(true);

		return builder;

	}

	private void postTaskAlarm(Context context, SharedPreferences settings,
			NotificationCompat.Builder builder, TaskWrapper task) {

		NotificationManager notifManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		SpanInfo info = new DueDateSort(true).getMeta(context, task, false);
		
		Task t = task.getTask();

		builder = builder.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(t.title)
				.setContentText("Due: " + info.text);
		Uri viewUri = ContentUris.withAppendedId(
				TasksContract.contentUri,
				task.getId());

		Intent editIntent = new Intent(Intent.ACTION_EDIT, viewUri);
		
		editIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Request code 0 is shared by every task, but the edit intents differ by their task URI,
		// so each reminder keeps its own pending intent.
		builder.setContentIntent(PendingIntent.getActivity(context, 0,
						editIntent, PendingIntent.FLAG_UPDATE_CURRENT));

		Notification notification = builder.build();

		// The insistent flag goes on the built notification, so it applies to this post only and
		// is never stored in the shared builder.
		if (settings.getBoolean(
				"preference_notification_alarm_ringtone_insistent", false))
			notification.flags |= Notification.FLAG_INSISTENT;

		// The task id is the notification id, so each task gets its own notification and a repeat
		// reminder replaces the earlier one. The tag keeps it apart from the fixed ids of the other
		// notifications, such as the due-tasks summary's 1.
		notifManager.notify("reminder", task.getId(), notification);
	}

}
