/*
 * Runs the authorization-code sign-in. openAuthPage makes a fresh random state and loads the
 * authorize URL; the WebView client intercepts any URL carrying a code, checks the state and
 * starts SignInTask. The task's result either opens the task list and closes this screen, or shows
 * a toast and starts over with a new state. The state field is shared between the page load and
 * the redirect check, so openAuthPage must run before any redirect arrives.
 */
package com.caltavex.mytoodle;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.caltavex.mytoodle.toodledo.HttpTransport;
import com.caltavex.mytoodle.toodledo.ToodledoClient;
import com.caltavex.mytoodle.toodledo.ToodledoException;
import com.caltavex.mytoodle.toodledo.model.AccountGetRequest;
import com.google.api.client.auth.oauth2.TokenResponse;

import java.io.IOException;
import java.util.UUID;

/**
 * The sign-in screen. It opens the service's authorize page in a WebView and catches the redirect
 * that carries the code. The code is exchanged for tokens off the main thread, and the account is
 * created with the access token as its auth token and the refresh token as its password.
 */
public class MainActivity extends AppCompatActivity {

	private static final String ACCOUNT_TYPE = "com.caltavex.mytoodle";

	/**
	 * One client builds the authorize URL and also makes the token and account calls.
	 */
	private final ToodledoClient client = new ToodledoClient(new HttpTransport(), 164);
	private WebView webView;
	/** The state sent with the authorize request; the redirect must bring it back. */
	private String state;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		webView = findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				String code = uri.getQueryParameter("code");
				// URLs without a code load in the WebView as usual; returning false lets it
				// proceed.
				if (code == null) {
					return false;
				}
				// A state that differs from the one just sent rejects the redirect and restarts
				// sign-in with a new state.
				if (state.equals(uri.getQueryParameter("state"))) {
					new SignInTask().execute(code);
				} else {
					signInFailed();
				}
				// A URL with a code is never loaded, whether or not the state matched.
				return true;
			}
		});
		openAuthPage();
	}

	private void openAuthPage() {
		// A new state for every attempt, so a redirect from an earlier attempt no longer matches.
		state = UUID.randomUUID().toString();
		webView.loadUrl(client.buildAuthUrl(state));
	}

	private void signInFailed() {
		Toast.makeText(this, R.string.sign_in_failed, Toast.LENGTH_LONG).show();
		openAuthPage();
	}

	/** Exchanges the code and creates the account; null when the code is refused or a call fails. */
	private class SignInTask extends AsyncTask<String, Void, Account> {

		@Override
		protected Account doInBackground(String... code) {
			try {
				TokenResponse token = client.fetchToken(code[0]);
				// A refused code comes back as null, and onPostExecute then restarts sign-in.
				if (token == null) {
					return null;
				}
				AccountGetRequest request = new AccountGetRequest();
				request.access_token = token.getAccessToken();
				// The account is named by the email the service returns for the new access token.
				Account account = new Account(client.getAccount(request).email, ACCOUNT_TYPE);
				AccountManager am = AccountManager.get(MainActivity.this);
				// If the account already exists, addAccountExplicitly returns false, and only its
				// password is replaced with the new refresh token.
				if (!am.addAccountExplicitly(account, token.getRefreshToken(), null)) {
					am.setPassword(account, token.getRefreshToken());
				}
				am.setAuthToken(account, ACCOUNT_TYPE, token.getAccessToken());
				return account;
			} catch (IOException | ToodledoException e) {
				Log.e("MainActivity", "sign-in failed", e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(Account account) {
			if (account == null) {
				signInFailed();
			} else {
				startActivity(new Intent(MainActivity.this, TaskListActivity.class));
				finish();
			}
		}
	}
}
