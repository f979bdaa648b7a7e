/*
 * Registers one location fence for each non-deleted stored location with the Awareness fence API.
 * Each fence is keyed by the location's id as a string and fires a GEOFENCE_ENTER broadcast to
 * LocationNotificationReceiver, which reads that key back from the fence state. Work is queued
 * through start, and the registration result arrives asynchronously. Success is logged only when
 * debugging; failure shows a long toast and logs an error.
 */
package com.caltavex.mytoodle.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.JobIntentService;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.FenceClient;
import com.google.android.gms.awareness.fence.AwarenessFence;
import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.awareness.fence.LocationFence;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.caltavex.mytoodle.provider.LocationTable;
import com.caltavex.mytoodle.provider.LocationWrapper;

public class RegisterFenceIntentService extends JobIntentService {

	private static boolean debug = false;

	public static void start(Context context, Intent intent) {
		// JobIntentService needs a fixed job id per service class, so every call enqueues under
		// 1234.
		enqueueWork(context,
				RegisterFenceIntentService.class, 1234, intent);
	}
	
	@Override
	protected void onHandleWork(Intent intent) {
		
		com.google.android.gms.location.LocationServices.getGeofencingClient(this);
		FenceClient awarenessClient = Awareness.getFenceClient(this);
		FenceUpdateRequest.Builder fencesBuilder = new FenceUpdateRequest.Builder();
		PendingIntent fencePendingIntent = createFencePendingIntent();
		addGeofences(fencesBuilder, fencePendingIntent);
		awarenessClient.updateFences(fencesBuilder.build())
			.addOnSuccessListener(
				new OnSuccessListener<Void>() {
			        @Override
					public void onSuccess(Void stub) {
			            if (debug)
			            	Log.d("RegisterFenceService", "fence registration successful");
			        }
				})
			.addOnFailureListener(
				new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						String err = "Toodledo: Location Registration Failed:"
								+ e.getMessage();
						Toast.makeText(RegisterFenceIntentService.this, err,
								Toast.LENGTH_LONG).show();
						Log.e("RegisterFenceService", err);
					}
				});

	}

	private PendingIntent createFencePendingIntent() {

		Intent intent = new Intent(this, LocationNotificationReceiver.class);
		intent.setAction("com.caltavex.mytoodle.GEOFENCE_ENTER");
		// A single pending intent, with request code 0 and no flags, is shared by every fence;
		// only the fence key tells the locations apart.
		return PendingIntent.getBroadcast(this, 0, intent, 0);
	}

	private void addGeofences(FenceUpdateRequest.Builder builder, PendingIntent intent) {

		Cursor itemCursor = getContentResolver().query(
				LocationTable.contentUri, null, "localdeleted=?",
				new String[] { "0" }, null);

		while (itemCursor.moveToNext()) {

			LocationWrapper location = new LocationWrapper();
			location.readFromCursor(itemCursor);

			if (debug)
				Log.d("RegisterFenceService", "adding geofence:id="
					+ location.getLocation().id + ",name="
					+ location.getLocation().name + ",lat="
					+ location.getLocation().lat + ",lon=" + location.getLocation().lon);

			// Each fence covers a 1000-metre radius around the location and becomes true once the
			// device has stayed inside for 60,000 ms. The stored coordinates are narrowed to
			// float.
			AwarenessFence fence = LocationFence.in(
					location.getLocation().lat.floatValue(), location.getLocation().lon.floatValue(), 1000.0,
					60000L);
			builder.addFence(String.valueOf(location.getLocation().id), fence,
					intent);

		}
		itemCursor.close();

	}

}
