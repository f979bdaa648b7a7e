/*
 * Keeps a quick-add notification in step with a preference whenever a broadcast arrives. When
 * "preference_notification_add" is true, it posts an ongoing, minimum-priority notification under
 * id 2, and tapping it opens an insert screen for tasks. Otherwise it cancels id 2. Posting again
 * under the same id replaces the shown notification rather than adding a second one.
 */
package com.caltavex.mytoodle.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.caltavex.mytoodle.R;
import com.caltavex.mytoodle.provider.TasksContract;

public class AddNotificationReceiver extends BroadcastReceiver {

	private NotificationCompat.Builder buildAddTaskNotification(Context context) {

		Bitmap largeIcon = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ic_notification_add);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Toodledo Persistent");

		builder.setLargeIcon(largeIcon);
		builder.setContentTitle("Add Task");
		builder.setSmallIcon(R.drawable.ic_notification_add);
		builder.setOngoing(true);
		builder.setPriority(Notification.PRIORITY_MIN);

		builder.setWhen(0L);

		Intent addIntent = new Intent(Intent.ACTION_INSERT,
				TasksContract.contentUri);
		addIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT makes a repeat post reuse the existing pending
		// intent for this insert intent and update it in place.
		builder.setContentIntent(PendingIntent.getActivity(context, 0, addIntent,
				PendingIntent.FLAG_UPDATE_CURRENT));

		return builder;

	}

	@Override
	public void onReceive(Context context, Intent intent) {

		NotificationManager notifManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		NotificationCompat.Builder builder = null;
		// The preference defaults to false, so the notification stays off until it is enabled. A
		// builder left null selects the cancel branch below.
		if (settings.getBoolean("preference_notification_add", false))
			builder = buildAddTaskNotification(context);
			
		if (builder != null)
			notifManager.notify(2, builder.build());
		else
			notifManager.cancel(2);
	}

}
