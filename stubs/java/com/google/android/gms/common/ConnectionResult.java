// Stand-in for Google Play services, written for this app (not the real library).
// Only the member the app uses is present.
package com.google.android.gms.common;

public final class ConnectionResult {

	/** The services are available. */
	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
