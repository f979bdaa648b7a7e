/*
 * Defines a second app-internal action and delivers it through ProviderChangedBroadcaster's
 * per-receiver loop, so only the receivers the manifest lists for this action get it.
 */
package com.caltavex.mytoodle.broadcast;

import android.content.Context;

/**
 * Tells the app's own receivers (due and add notifications) that the task list has been shown, so
 * they follow their settings. Sent as ProviderChangedBroadcaster sends its broadcast.
 */
public class TaskListShownBroadcaster {

	public static final String ACTION_TASK_LIST_SHOWN = "com.caltavex.mytoodle.action.TASK_LIST_SHOWN";

	public static void sendTaskListShown(Context context) {
		ProviderChangedBroadcaster.sendToReceivers(context, ACTION_TASK_LIST_SHOWN);
	}
}
