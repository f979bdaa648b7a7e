// Stand-in for Google Play services, written for this app (not the real library).
package com.google.android.gms.tasks;

public interface OnFailureListener {

	void onFailure(Exception e);
}
