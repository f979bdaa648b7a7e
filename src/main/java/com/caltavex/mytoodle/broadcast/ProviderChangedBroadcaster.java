/*
 * Sends a package-scoped action to each manifest receiver that matches it, one copy per receiver
 * addressed by class name. TaskListShownBroadcaster reuses the same loop for its own action.
 */
package com.caltavex.mytoodle.broadcast;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

/**
 * Tells the app's own receivers (reminder alarms, due and add notifications, location fences)
 * that tasks changed, so they can reschedule. The broadcast is sent explicitly to each receiver
 * that the manifest registers for it.
 */
public class ProviderChangedBroadcaster {

	public static final String ACTION_PROVIDER_CHANGED = "com.caltavex.mytoodle.action.PROVIDER_CHANGED";

	public static void sendProviderChanged(Context context) {
		sendToReceivers(context, ACTION_PROVIDER_CHANGED);
	}

	/** Sends the action explicitly to each of this package's receivers that the manifest registers for it. */
	static void sendToReceivers(Context context, String action) {
		Intent intent = new Intent(action).setPackage(context.getPackageName());
		// With no matching receiver the loop sends nothing. Each copy clones the base intent, so
		// the class name set on one copy never carries into the next.
		for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(intent, 0))
			context.sendBroadcast(new Intent(intent).setClassName(context, receiver.activityInfo.name));
	}
}
