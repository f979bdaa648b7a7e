// Stand-in for Google Play services, written for this app (not the real library).
package com.google.android.gms.awareness.fence;

/**
 * The real class also makes entering and exiting fences.
 */
public final class LocationFence {

	private LocationFence() {
	}

	/**
	 * A fence that is TRUE while the device is inside the circle. The stand-in works through a
	 * platform proximity alert, which fires on entering, so the dwell time is not applied.
	 */
	public static AwarenessFence in(double latitude, double longitude, double radius,
			long dwellTimeMillis) {
		return new AwarenessFence(latitude, longitude, (float) radius);
	}
}
