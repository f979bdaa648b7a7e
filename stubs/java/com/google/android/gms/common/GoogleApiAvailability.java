// Stand-in for Google Play services, written for this app (not the real library).
// The services this app needs are provided by the stand-in itself, so they are always available.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

public class GoogleApiAvailability {

	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	GoogleApiAvailability() {
	}

	public static GoogleApiAvailability getInstance() {
		return INSTANCE;
	}

	/** Always ConnectionResult.SUCCESS. */
	public int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/** No error can be resolved by the user here, since no error is ever reported. */
	public boolean isUserResolvableError(int errorCode) {
		// Ignores errorCode. The real method returns true for codes such as SERVICE_MISSING.
		return false;
	}

	/** Shows no dialog and returns false, since there is never an error to resolve. */
	public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode) {
		return false;
	}
}
