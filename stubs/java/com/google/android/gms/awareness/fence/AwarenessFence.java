// Stand-in for Google Play services, written for this app (not the real library).
// The only fences the app makes are location circles (LocationFence.in), so a fence is a circle.
package com.google.android.gms.awareness.fence;

/**
 * Holds only a circle. The real class can also combine fences with and, or and not.
 */
public class AwarenessFence {

	final double latitude;
	final double longitude;
	final float radiusMeters;

	AwarenessFence(double latitude, double longitude, float radiusMeters) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.radiusMeters = radiusMeters;
	}
}
