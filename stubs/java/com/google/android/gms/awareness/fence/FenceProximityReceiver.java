// Stand-in for Google Play services, written for this app (not the real library).
// This class is not part of the Play services API. It keeps each location fence as a proximity
// alert of the platform LocationManager and turns the alert into the app's fence intent.
// It must be declared in the app manifest:
//   <receiver android:name="com.google.android.gms.awareness.fence.FenceProximityReceiver"
//       android:exported="false" />
package com.google.android.gms.awareness.fence;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

public class FenceProximityReceiver extends BroadcastReceiver {

	private static final String EXTRA_APP_INTENT =
			"com.google.android.gms.awareness.fence.APP_PENDING_INTENT";

	/**
	 * Applies the request's operations in order. Any earlier alert for the same key is removed
	 * first, so adding replaces a fence. Throws what LocationManager throws, for example a
	 * SecurityException without ACCESS_FINE_LOCATION.
	 */
	public static void update(Context context, FenceUpdateRequest request) {
		LocationManager locationManager =
				(LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (FenceUpdateRequest.Operation op : request.operations) {
			PendingIntent existing = alertIntent(context, op.key, null, PendingIntent.FLAG_NO_CREATE);
			if (existing != null) {
				locationManager.removeProximityAlert(existing);
				existing.cancel();
			}
			PendingIntent alert = alertIntent(context, op.key, op.pendingIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			// Expiration -1: the alert never expires.
			locationManager.addProximityAlert(op.fence.latitude, op.fence.longitude,
					op.fence.radiusMeters, -1, alert);
		}
	}

	/**
	 * The alert for one fence: an explicit broadcast to this receiver whose data is
	 * fence:KEY, so each key has its own PendingIntent. It carries the app's PendingIntent.
	 * It is mutable, because the platform adds LocationManager.KEY_PROXIMITY_ENTERING to it.
	 */
	private static PendingIntent alertIntent(Context context, String key, PendingIntent appIntent,
			int flags) {
		Intent intent = new Intent(context, FenceProximityReceiver.class);
		intent.setData(Uri.fromParts("fence", key, null));
		if (appIntent != null)
			intent.putExtra(EXTRA_APP_INTENT, appIntent);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			flags |= PendingIntent.FLAG_MUTABLE;
		return PendingIntent.getBroadcast(context, 0, intent, flags);
	}

	/** Sends the app's PendingIntent with the fence key and TRUE (entering) or FALSE (leaving). */
	@Override
	public void onReceive(Context context, Intent intent) {
		PendingIntent appIntent = intent.getParcelableExtra(EXTRA_APP_INTENT);
		Uri data = intent.getData();
		if (appIntent == null || data == null
				|| !intent.hasExtra(LocationManager.KEY_PROXIMITY_ENTERING))
			return;
		// Only TRUE or FALSE is ever sent here. Real Awareness can also report FenceState.UNKNOWN
		// and adds the previous state to the intent.
		boolean entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);
		Intent fillIn = new Intent();
		fillIn.putExtra(FenceState.EXTRA_FENCE_KEY, data.getSchemeSpecificPart());
		fillIn.putExtra(FenceState.EXTRA_CURRENT_STATE, entering ? FenceState.TRUE : FenceState.FALSE);
		try {
			appIntent.send(context, 0, fillIn);
		} catch (PendingIntent.CanceledException e) {
			Log.w("FenceProximityReceiver", "fence intent cancelled, key=" + data.getSchemeSpecificPart());
		}
	}
}
