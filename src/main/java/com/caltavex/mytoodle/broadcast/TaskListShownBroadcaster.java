package com.caltavex.mytoodle.broadcast;

import android.content.Context;
import android.content.Intent;

/**
 * Tells the app's own receivers that the task list has been shown. The broadcast is limited to
 * this package.
 */
public class TaskListShownBroadcaster {

	public static final String ACTION_TASK_LIST_SHOWN = "com.caltavex.mytoodle.action.TASK_LIST_SHOWN";

	public static void sendTaskListShown(Context context) {
		context.sendBroadcast(new Intent(ACTION_TASK_LIST_SHOWN).setPackage(context.getPackageName()));
	}
}
