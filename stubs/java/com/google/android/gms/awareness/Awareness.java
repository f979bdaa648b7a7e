// Stand-in for Google Play services, written for this app (not the real library).
package com.google.android.gms.awareness;

import android.content.Context;

public final class Awareness {

	private Awareness() {
	}

	public static FenceClient getFenceClient(Context context) {
		return new FenceClient(context.getApplicationContext());
	}
}
