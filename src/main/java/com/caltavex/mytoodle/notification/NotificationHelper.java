/*
 * Posts two status-bar notifications, and tapping either one opens TaskListActivity. A debug
 * notification under id 99 shows a newest-first log of timestamped messages. A general
 * notification under id 98 carries a caller-supplied title and text. The debug log is a static
 * list shared by every caller, so each debug call shows all earlier entries again. Only the id-98
 * notification can be removed here.
 */
package com.caltavex.mytoodle.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.caltavex.mytoodle.R;
import com.caltavex.mytoodle.TaskListActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotificationHelper {
    public static List<String> logLines = new ArrayList<String>();
    public static DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    public static void showDebugNotification(Context context, String text) {
        Date date =new Date();

        // Inserting at index 0 keeps the newest entry on top; a message "sync" sent at 14:05:09 is
        // stored as "14:05:09:sync". The list is never trimmed.
        logLines.add(0, timeFormat.format(date)+":"+text);
        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, "Toodledo")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("DEBUG")

                .setContentText(text);
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        style.setBigContentTitle("DEBUG");

        // Every stored line is added on each call, so the expanded view shows the whole history
        // rather than only the latest text.
        for (String line : logLines) {
            style.addLine(line);
        }
        notiBuilder.setStyle(style);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(context,TaskListActivity.class);

        Notification noti = notiBuilder.build();
        noti.contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
        // Reusing id 99 replaces the previous debug notification instead of stacking a new one.
        mNotificationManager.notify(99, noti);
    }

    public static void showNotification(Context context, String head, String text) {
        Intent intent = new Intent(context,TaskListActivity.class);

        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Toodledo")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(head)
                .setContentText(text)
                .setContentIntent(pIntent);

        NotificationManagerCompat mNotificationManager =
                NotificationManagerCompat.from(context);
        // A later call replaces this notification, and cancelNotification removes it, because both
        // use id 98.
        mNotificationManager.notify(98,builder.build());
    }

    public static void cancelNotification(Context context) {
        NotificationManagerCompat.from(context).cancel(98);
    }
}
