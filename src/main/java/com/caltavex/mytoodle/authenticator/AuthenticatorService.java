/*
 * Each bind creates a new ToodledoAuthenticator and returns its binder, through which the
 * AccountManager calls it.
 */
package com.caltavex.mytoodle.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binds the account authenticator for the system's AccountManager.
 */
public class AuthenticatorService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new ToodledoAuthenticator(this).getIBinder();
	}
}
