/*
 * Reads and renews the AccountManager token for this app's account type. getAccessToken only peeks
 * at the cached token. refreshToken invalidates that token and asks for a new one asynchronously.
 * Every refreshToken call ends in exactly one onAccessTokenUpdated call, with null when there is
 * no account or the request fails.
 */
package com.caltavex.mytoodle.webview;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Gives the web pages the account's access token, the one the sync adapter uses. A refresh drops
 * the current token and asks the account's authenticator for a new one, which reaches the page
 * through the AccessTokenListener.
 */
public class TokenAuthenticator {
	private static final String ACCOUNT_TYPE = "com.caltavex.mytoodle";

	private final Activity activity;
	private final AccessTokenListener listener;

	public TokenAuthenticator(Activity activity, AccessTokenListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	/**
	 * Only the first account of the type is ever used; with none it returns null, which both
	 * public methods treat as having no token.
	 */
	private Account getAccount() {
		Account[] accounts = AccountManager.get(activity).getAccountsByType(ACCOUNT_TYPE);
		return accounts.length > 0 ? accounts[0] : null;
	}

	/**
	 * The token cached for the account, or null without an account or token.
	 */
	public String getAccessToken() {
		Account account = getAccount();
		return account == null ? null : AccountManager.get(activity).peekAuthToken(account, ACCOUNT_TYPE);
	}

	public void refreshToken() {
		Account account = getAccount();
		if (account == null) {
			listener.onAccessTokenUpdated(null);
			return;
		}
		AccountManager accountManager = AccountManager.get(activity);
		// The cached token is invalidated first; otherwise getAuthToken could return the same
		// cached value again.
		accountManager.invalidateAuthToken(ACCOUNT_TYPE, getAccessToken());
		accountManager.getAuthToken(account, ACCOUNT_TYPE, null, activity, new AccountManagerCallback<Bundle>() {
			@Override
			public void run(AccountManagerFuture<Bundle> future) {
				String token = null;
				// getResult throws on cancellation, authenticator or I/O errors; the catch leaves
				// token null, so the listener still hears back once.
				try {
					token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
				} catch (Exception e) {
					Log.e("TokenAuthenticator", "Token refresh failed", e);
				}
				listener.onAccessTokenUpdated(token);
			}
		}, null);
	}
}
