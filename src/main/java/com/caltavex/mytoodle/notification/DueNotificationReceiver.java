/*
 * Keeps a single ongoing summary notification, id 1, listing open tasks whose due date is at or
 * before the cutoff from DateUtils.getCalendarAfterDays(0). queryDueTasks builds the selection and
 * adds the overdue clause only when its preference is on. buildDueNotification turns the rows into
 * an inbox-style list, or returns null when there are no rows. postDueNotification then posts id 1
 * or cancels it. Every broadcast rebuilds the list from the provider.
 */
package com.caltavex.mytoodle.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.caltavex.mytoodle.DateUtils;
import com.caltavex.mytoodle.R;
import com.caltavex.mytoodle.SpanInfo;
import com.caltavex.mytoodle.TaskListActivity;
import com.caltavex.mytoodle.filter.DueDateFilter;
import com.caltavex.mytoodle.provider.TaskWrapper;
import com.caltavex.mytoodle.provider.TasksContract;
import com.caltavex.mytoodle.sort.DueDateSort;

import java.util.ArrayList;

public class DueNotificationReceiver extends BroadcastReceiver {

	private static NotificationCompat.Builder buildDueNotification(
			Context context, Cursor itemCursor) {

		NotificationCompat.Builder builder = null;

		// Returns null on an empty cursor, and postDueNotification treats null as a request to
		// cancel.
		if (itemCursor.getCount() == 0)
			return builder;

		Bitmap largeIcon = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ic_notification);
		builder = new NotificationCompat.Builder(context, "Toodledo");

		builder.setLargeIcon(largeIcon).setSmallIcon(R.drawable.ic_notification);

		String paneTitle = itemCursor.getCount() + " due tasks";
		builder.setContentTitle(paneTitle);
		// Example: with three rows, the title reads "3 due tasks" and the info field shows 3. A
		// single row shows no count.
		if (itemCursor.getCount() > 1)
			builder.setContentInfo(String.valueOf(itemCursor.getCount()));
		NotificationCompat.InboxStyle paneStyle = new NotificationCompat.InboxStyle();
		paneStyle.setBigContentTitle(paneTitle);

		DueDateSort sort = new DueDateSort(true);
		TaskWrapper wrapper;
		SpannableString styledTask;
		int ix = 1;
		SpanInfo info = null;
		// The cursor must still be before its first row, as a fresh query leaves it; getCount
		// above does not move it.
		while (itemCursor.moveToNext()) {
			wrapper = new TaskWrapper();
			wrapper.readFromCursor(itemCursor);

			info = sort.getMeta(context, wrapper, null);
			styledTask = new SpannableString(info.text + "  "
					+ wrapper.getTask().title);
			// Colours the due label white from Ice Cream Sandwich onward and makes it bold on
			// older versions. The span covers only the label, not the two spaces or the title.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				styledTask.setSpan(
						new ForegroundColorSpan(Color.WHITE), 0,
						info.text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			else
				styledTask.setSpan(new StyleSpan(Typeface.BOLD), 0,
						info.text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			// The first row, which has the earliest due date under the query's order, also serves
			// as the collapsed text.
			if (ix == 1)
				builder.setContentText(styledTask);
			paneStyle.addLine(styledTask);

			ix++;
		}

		builder.setStyle(paneStyle);
		builder.setOngoing(true);

		Intent listIntent = new Intent(context, TaskListActivity.class);

		listIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// These extras ask TaskListActivity for the due-date view sorted by due date, with -1
		// passed as the filter value.
		listIntent.putExtra("com.caltavex.mytoodle.sortby",
				"Due Date");
		listIntent.putExtra("com.caltavex.mytoodle.viewby",
				new DueDateFilter().toString());
		listIntent.putExtra("com.caltavex.mytoodle.filter",
				-1L);

		builder.setContentIntent(PendingIntent.getActivity(context, 0,
						listIntent, PendingIntent.FLAG_UPDATE_CURRENT));

		return builder;

	}

	private static String buildOverdueClause(Context context, String where,
			ArrayList<String> whereArgs) {

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		StringBuilder sb = new StringBuilder();

		if (settings.getBoolean("preference_notification_overdue", false)) {

			if (sb.length() > 0)
				sb.append(" OR ");
			// Due dates are compared in seconds, hence the division of the cutoff by 1000. The
			// argument is added to whereArgs in the same order as its placeholder.
			sb.append("(duedate!=0 AND duedate <= ?)");
			whereArgs.add(String.valueOf(DateUtils.getCalendarAfterDays(
					0).getTimeInMillis() / 1000L));

		}

		// With the preference off the clause is "0", which SQL treats as false, so the query
		// matches nothing and the summary is cancelled.
		if (sb.length() == 0)
			return "0";
		else
			return "(" + sb.toString() + ")";

	}

	private static Cursor queryDueTasks(Context context) {

		Cursor itemCursor;
		String where = "";
		ArrayList<String> whereArgs = new ArrayList<String>();

		where += "localdeleted=0";
		where += " and completed = 0";

		where += " and ";
		where += buildOverdueClause(context, where, whereArgs);

		// Undated tasks sort after dated ones, then by ascending due date. For example, due dates
		// 0, 200 and 100 come back as 100, 200, 0.
		itemCursor = context.getContentResolver().query(
				TasksContract.contentUri, null, where,
				whereArgs.toArray(new String[0]),
				"case when duedate=0 then 1 else 0 end, duedate");
		return itemCursor;

	}

	private void postDueNotification(Context context) {

		NotificationManager notifManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = null;

		Cursor itemCursor = queryDueTasks(context);
		if (itemCursor.getCount() > 0)
			builder = buildDueNotification(context, itemCursor);
		// The cursor is closed once the builder has read it, whether or not a notification was
		// built.
		itemCursor.close();

		if (builder != null) {
			notifManager.notify(1, builder.build());
		} else
			notifManager.cancel(1);

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		postDueNotification(context);
	}

}
