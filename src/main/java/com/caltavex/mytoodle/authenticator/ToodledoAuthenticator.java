/*
 * getAuthToken returns the token cached in AccountManager when one is present. Only when that is
 * missing or empty does it use the refresh token stored as the password, save the new access token
 * and any new refresh token, and return them. addAccount and a refused refresh both return an
 * intent to MainActivity instead of a token.
 */
package com.caltavex.mytoodle.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.caltavex.mytoodle.MainActivity;
import com.caltavex.mytoodle.toodledo.HttpTransport;
import com.caltavex.mytoodle.toodledo.ToodledoClient;
import com.google.api.client.auth.oauth2.TokenResponse;

import java.io.IOException;

/**
 * The account authenticator for accounts of type com.caltavex.mytoodle. The access token is the
 * account's auth token and the refresh token its password, both stored at sign-in (MainActivity).
 */
public class ToodledoAuthenticator extends AbstractAccountAuthenticator {

	private final Context context;

	public ToodledoAuthenticator(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Answers the stored access token; once it has been invalidated, a new one is fetched with the
	 * refresh token. A refused refresh asks the user to sign in again.
	 */
	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) throws NetworkErrorException {
		AccountManager am = AccountManager.get(context);
		String token = am.peekAuthToken(account, authTokenType);
		// A null or empty cached token both lead to a refresh.
		if (TextUtils.isEmpty(token)) {
			TokenResponse refreshed;
			try {
				refreshed = new ToodledoClient(new HttpTransport(), 164).refreshToken(am.getPassword(account));
			} catch (IOException e) {
				// Network failures surface as NetworkErrorException, and the stored tokens stay as
				// they were.
				throw new NetworkErrorException(e);
			}
			// A null result means the refresh token was refused; the caller then gets the sign-in
			// intent instead of a token.
			if (refreshed == null) {
				return signIn();
			}
			token = refreshed.getAccessToken();
			// Cached so the next call returns it without a network request.
			am.setAuthToken(account, authTokenType, token);
			// The old refresh token is kept when the response carries no new one.
			if (refreshed.getRefreshToken() != null) {
				am.setPassword(account, refreshed.getRefreshToken());
			}
		}
		// Account name, type and token are the keys AccountManager expects in a successful result.
		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		result.putString(AccountManager.KEY_AUTHTOKEN, token);
		return result;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
			String authTokenType, String[] requiredFeatures, Bundle options) {
		return signIn();
	}

	private Bundle signIn() {
		Bundle result = new Bundle();
		// A result holding KEY_INTENT tells AccountManager to launch that activity for the user
		// instead of returning a token.
		result.putParcelable(AccountManager.KEY_INTENT, new Intent(context, MainActivity.class));
		return result;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
			Bundle options) {
		return null;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) {
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
			String[] features) {
		Bundle result = new Bundle();
		// No features are supported, so every feature check answers false.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}
}
