/*
 * Posts an alarm notification for a broadcast that carries an optional title and id in its extras.
 * onReceive copies "alarm_title" into a field and, only when the title is present, also copies
 * "alarm_id". buildAlarmNotification reads the title field afterwards, so the fields must be set
 * before building. The extras' id becomes the notification id, and the user's ringtone and
 * insistent preferences shape the alert.
 */
package com.caltavex.mytoodle.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.caltavex.mytoodle.R;

public class HabitAlarmNotificationReceiver extends BroadcastReceiver {

    /**
     * These defaults hold when the extras lack a title: no content title is set and the
     * notification id is 0.
     */
    String alarmTitle = "";
    int alarmId = 0;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent != null && intent.getExtras().containsKey("alarm_title")) {
            alarmTitle = intent.getStringExtra("alarm_title");
            if (intent.getExtras().containsKey("alarm_id")) {
                alarmId = intent.getIntExtra("alarm_id", 0);
            }
        }

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        NotificationCompat.Builder builder = buildAlarmNotification(
                context, settings);

        NotificationManager notifManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();

        // Set after build, so this notification repeats its sound until it is cancelled or the
        // notification shade is opened.
        if (settings.getBoolean("preference_notification_alarm_ringtone_insistent",
                false))
            notification.flags |= Notification.FLAG_INSISTENT;

        notifManager.notify(alarmId, notification);
    }

    private NotificationCompat.Builder buildAlarmNotification(
            Context context, SharedPreferences settings) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, "Toodledo");

        builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);

        Uri alarmUri = Uri.parse(settings.getString(
                "preference_notification_alarm_ringtone", ""));
        Ringtone ringtone = RingtoneManager.getRingtone(context, alarmUri);
        if (ringtone != null)
            builder.setSound(alarmUri, ringtone.getStreamType());

        // An empty title leaves the notification with only its icon, sound and default lights and
        // vibration.
        if (!alarmTitle.equals("")) {
            builder.setContentTitle(alarmTitle);
        }

        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setAutoCancel(true);

        return builder;

    }

}
