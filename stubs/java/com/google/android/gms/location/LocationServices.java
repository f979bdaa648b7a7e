// Stand-in for Google Play services, written for this app (not the real library).
// Only the member the app uses is present.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

	private LocationServices() {
	}

	/** The app calls this and ignores the result; the client does nothing. */
	public static GeofencingClient getGeofencingClient(Context context) {
		return new GeofencingClient();
	}
}
