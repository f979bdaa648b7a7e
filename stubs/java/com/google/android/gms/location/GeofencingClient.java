// Stand-in for Google Play services, written for this app (not the real library).
// The app obtains a client but calls nothing on it, so it has no members.
package com.google.android.gms.location;

public class GeofencingClient {

	GeofencingClient() {
	}
}
