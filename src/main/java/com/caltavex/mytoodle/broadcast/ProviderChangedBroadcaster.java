package com.caltavex.mytoodle.broadcast;

import android.content.Context;
import android.content.Intent;

/**
 * Tells the app's own receivers (reminder alarms, location fences) that tasks changed, so they
 * can reschedule. The broadcast is limited to this package.
 */
public class ProviderChangedBroadcaster {

	public static final String ACTION_PROVIDER_CHANGED = "com.caltavex.mytoodle.action.PROVIDER_CHANGED";

	public static void sendProviderChanged(Context context) {
		context.sendBroadcast(new Intent(ACTION_PROVIDER_CHANGED).setPackage(context.getPackageName()));
	}
}
