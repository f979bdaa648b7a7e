/*
 * Hosts one WebView that loads a local HTML page chosen by page type and exposes JsBridge to that
 * page as the script object Android, relaying its calls for alarms, navigation, keyboard, device
 * data and access tokens to the host activity. onAttach requires the activity to implement Host
 * and reads the page type; onCreateView builds the bridge and TokenAuthenticator; onStart posts
 * the web view setup and first load. The webView field stays null until that posted setup runs,
 * which is why later UI-thread work checks it. Native bar buttons and the back key become page
 * scripts through NavigationScripts and executeScript.
 */
package com.caltavex.mytoodle.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.caltavex.mytoodle.FileUtils;
import com.caltavex.mytoodle.R;
import com.caltavex.mytoodle.TaskListActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewMainFragment extends Fragment implements AdapterView.OnItemClickListener {
	/**
	 * Callbacks the attached activity must provide; onAttach throws IllegalArgumentException for
	 * any activity that does not implement them.
	 */
	interface Host {
		void navigateTo(String navigationScript, boolean isSplit);
		void scheduleAlarm(String dataString);
		void cancelAlarm(String dataString);
		int getPageType();
		void onExitWebView();
		void onAddButtonClicked();
		boolean isTabletLayout();
	}

	private View			fragmentView;
	private Activity		activity;
	private WebViewMainFragment.JsBridge	bridge;
	private TokenAuthenticator	tokenAuthenticator;
	private ToodleWebView	webView;
	/**
	 * Selects the start page in getStartUrl: 1 outlines, 2 habits, 3 lists, anything else an empty
	 * URL; onAttach overwrites it with the host's value.
	 */
	private int				pageType		= 0;
	private ProgressBar		progressBar;
	private ImageButton		addButton;

	private static void debug(String message) {
	}

	private static void logError(String message) {
		Log.e("WebViewMainFragment", message);
	}

	private static void logWarning(String message) { Log.w("WebViewMainFragment", message); }

	public void focusWebView() {
		webView.requestFocus();
	}

	public void setPageType(int pageType) {
		this.pageType = pageType;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Failing at attach time means the later casts of activity to Host cannot fail.
		if (!(activity instanceof Host)) throw new IllegalArgumentException(activity.toString() + " must implement WebViewMainFragment.Host");

		this.activity = activity;
		this.pageType = ((Host) this.activity).getPageType();
	}

	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.webview_fragment, container, false);
		bridge = new JsBridge();
		// The bridge is handed to TokenAuthenticator here, before onStart registers it with the
		// page.
		tokenAuthenticator = new TokenAuthenticator(activity, bridge);
		progressBar = (ProgressBar) fragmentView.findViewById(R.id.webview_progress_bar);
		addButton = (ImageButton) fragmentView.findViewById(R.id.add_floating_button);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((Host) activity).onAddButtonClicked();
			}
		});

		return fragmentView;
	}

	public void setButtonVisible(boolean visible) {
		// INVISIBLE keeps the button's layout space, unlike GONE.
		int visibility = visible ? View.VISIBLE : View.INVISIBLE;
		addButton.setVisibility(visibility);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Web view setup runs on the UI thread; until this runnable runs, webView is still null.
		activity.runOnUiThread(new Runnable() {
			@Override
			@SuppressLint("AddJavascriptInterface")
			public void run() {

				progressBar.setVisibility(View.VISIBLE);

				webView = (ToodleWebView) fragmentView.findViewById(R.id.toodle_webview);
				webView.getSettings().setJavaScriptEnabled(true);

				configureWebView(webView);

				// Page scripts call bridge methods through the global name Android; the same
				// bridge also receives the ToodleWebView's back key.
				webView.addJavascriptInterface(bridge, "Android");
				webView.setBackKeyListener(bridge);
				// Clearing history makes the start page loaded below the oldest entry, so goBack
				// from it exits to the host.
				webView.clearHistory();

				WebSettings settings = webView.getSettings();
				settings.setJavaScriptEnabled(true);
				// Lets script in the file-based start page read content from any origin.
				settings.setAllowUniversalAccessFromFileURLs(true);

				webView.loadUrl(getStartUrl());
			}
		});
	}

	/**
	 * Enables DOM storage and the web database; before KitKat the database also gets an explicit
	 * path in the app's databases directory.
	 */
	private static void configureWebView(WebView webView) {
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);

		// noinspection deprecation
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			// noinspection deprecation
			webView.getSettings().setDatabasePath("/data/data/" + webView.getContext().getPackageName() +
					"/databases/");
		}
	}

	/**
	 * Prefers a copy under the app's files directory when FileUtils reports the named folder
	 * exists, otherwise the bundled asset page. For example, pageType 2 with no habits folder
	 * yields the asset habits page, and pageType 0 yields an empty string.
	 */
	private String getStartUrl() {
		String url = "";

		switch (pageType) {
			case 0:
				break;
			case 1:
				if (FileUtils.fileExists(activity, "outlines")) {
					url = "file:///data/data/com.caltavex.mytoodle/files/outlines/index.android.html";
				} else {
					url = "file:///android_asset/www/outline/index.android.html";
				}
				break;
			case 2:
				if (FileUtils.fileExists(activity, "habits")) {
					url = "file:///data/data/com.caltavex.mytoodle/files/habits/index.android.html";
				} else {
					url = "file:///android_asset/www/habits/index.android.html";
				}
				break;
			case 3:
				if (FileUtils.fileExists(activity, "lists")) {
					url = "file:///data/data/com.caltavex.mytoodle/files/lists/index.android.html";
				} else {
					url = "file:///android_asset/www/lists/index.android.html";
				}
				break;
		}
		return url;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// webView is assigned only in onStart's runnable, so this relies on the fragment having
		// started.
		webView.saveState(outState);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	public void onResume() {
		debug("onResume");
		super.onResume();

		// Resumes the paused web view and forces a redraw; skipped while the view does not yet
		// exist.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (webView != null) {
					webView.onResume();
					webView.invalidate();
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		// The view is detached from its parent before destroy is called on it.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (webView != null) {
					ViewGroup parent = (ViewGroup) webView.getParent();
					if (parent != null) {
						parent.removeView(webView);
					}
					webView.removeAllViews();
					webView.destroy();
				}
			}
		});
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (webView != null) {
					webView.onPause();
				}
			}
		});
	}

	/**
	 * Hides the keyboard first, then ignores null, empty or non-"javascript:" strings. The string
	 * "javascript:" + null, that is "javascript:null", is handled as going back; any other script
	 * is loaded on the UI thread and, when back is true, followed by goBack.
	 */
	public void executeScript(final String script, boolean back) {
		bridge.hideKeyboard();

		if (script != null && !script.isEmpty()) {
			if (!script.contains("javascript:")) {
				return;
			}

			if (script.equals("javascript:" + null)) {
				goBack();
			} else {
				debug("Calling " + script);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (webView != null) {
							webView.loadUrl(script);
						}
					}
				});

				// goBack runs right after the load is posted to the UI thread.
				if (back) {
					goBack();
				}
			}
		}
	}

	/**
	 * Steps back in web history when there is an earlier page; with no web view or no history, the
	 * host is asked to leave the web view.
	 */
	public void goBack() {
		if (webView == null || false == webView.canGoBack()) {
			((Host) activity).onExitWebView();
		} else {
			webView.goBack();
		}
	}

	public boolean isTabletDevice() {
		return bridge.isTablet();
	}

	/**
	 * Reloads through getStartUrl, so a page type changed by setPageType takes effect here;
	 * clearing history makes back from the new start page exit.
	 */
	public void reloadStartUrl() {
		activity.runOnUiThread(new Runnable() {
			@Override
			@SuppressLint("AddJavascriptInterface")
			public void run() {

				progressBar.setVisibility(View.VISIBLE);

				webView.clearHistory();
				webView.clearAnimation();
				webView.loadUrl(getStartUrl());
			}
		});
	}

	/**
	 * Object exposed to page script; only methods annotated with JavascriptInterface are callable
	 * from the page, and they run off the UI thread, so their UI work is posted with
	 * runOnUiThread.
	 */
	private class JsBridge implements BackKeyListener, AccessTokenListener {
		/**
		 * Callback template registered by the page through assignToken; it must contain %@ where
		 * the quoted token is inserted.
		 */
		private String callbackScript = null;

		@JavascriptInterface
		public String getAccessToken() {
			return tokenAuthenticator.getAccessToken();
		}

		@Override
		public void onAccessTokenUpdated(String tokenString) {
			// A missing or empty token is dropped without running any script.
			if (tokenString == null || tokenString.isEmpty()) {
				debug("No callback functions registered for access token update.");
				return;
			}

			final String script = buildCallbackScript(callbackScript, tokenString);
			if (script != null) {
				debug("Calling the callback: " + script);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (webView != null) {
							webView.loadUrl(script);
						}
					}
				});
			}
		}

		@JavascriptInterface
		public void refresh() {
			// The token refresh is started on the UI thread rather than on the bridge's calling
			// thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					tokenAuthenticator.refreshToken();
				}
			});
		}

		@JavascriptInterface
		public boolean isOnline() {
			return TaskListActivity.isNetworkAvailable(activity);
		}

		@JavascriptInterface
		public void assignToken(String callback) {
			debug("In assignToken(), callback is " + callback);

			callbackScript = callback;
		}

		/**
		 * Returns null when the template or token is missing or the template lacks %@. For
		 * example, the template onToken(%@) with token abc gives javascript:onToken('abc'); every
		 * %@ in the template is replaced.
		 */
		private String buildCallbackScript(String callback, String token) {
			String script = null;

			if (callback == null || callback.isEmpty()) {
				logWarning("Callback function is null or empty!");
			} else if (token == null || token.isEmpty()) {
				logError("Token is null or empty!");
			} else if (false == callback.contains("%@")) {
				logError("Illegal callback string: no placeholder %@ found!");
			} else {
				script = "javascript:" + callback.replace("%@", "'" + token + "'");
			}
			return script;
		}

		@JavascriptInterface
		public void setAlarm(final String dataString) {
			debug("Set Habbit Alarm: " + dataString);

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Hides the progress bar shown by onStart before handing the alarm data to the
					// host.
					progressBar.setVisibility(View.GONE);
					((Host) activity).scheduleAlarm(dataString);
				}
			});
		}

		@JavascriptInterface
		public void deleteAlarm(final String dataString) {
			debug("Set Habbit Alarm: " + dataString);

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.GONE);
					((Host) activity).cancelAlarm(dataString);
				}
			});
		}

		@JavascriptInterface
		public void setNavigationItem(final String itemName) {
			debug("Navigation item: " + itemName);

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The current tablet layout is passed as the isSplit argument of navigateTo.
					progressBar.setVisibility(View.GONE);
					((Host) activity).navigateTo(itemName, isTablet());
				}
			});
		}

		@JavascriptInterface
		public boolean isTablet() {
			return ((Host) activity).isTabletLayout();
		}

		@JavascriptInterface
		public void showKeyboard() {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Shows the soft keyboard for the web view and gives it focus so typed input
					// reaches the page.
					InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT);
					webView.requestFocus();
				}
			});
		}

		@JavascriptInterface
		public void hideKeyboard() {
			// activity is null before onAttach, and executeScript also calls this directly, not
			// only the page.
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(webView.getWindowToken(), 0);
						webView.requestFocus();
					}
				});
			}
		}

		@JavascriptInterface
		public String device() {
			JSONObject props = new JSONObject();
			try {
				props.put("release", Build.VERSION.RELEASE);
				props.put("incremental", Build.VERSION.INCREMENTAL);
				props.put("sdkNumber", Build.VERSION.SDK_INT);

				props.put("board", Build.BOARD);
				props.put("bootloader", Build.BOOTLOADER);
				props.put("brand", Build.BRAND);
				props.put("cpuABI", Build.CPU_ABI);
				props.put("cpuAPI2", Build.CPU_ABI2);
				props.put("fingerPrint", Build.FINGERPRINT);
				props.put("hardware", Build.HARDWARE);
				props.put("host", Build.HOST);
				props.put("id", Build.ID);
				props.put("manufacturer", Build.MANUFACTURER);
				props.put("product", Build.PRODUCT);
				props.put("serial", Build.SERIAL);
				props.put("tags", Build.TAGS);
				props.put("time", Build.TIME);
				props.put("type", Build.TYPE);
				props.put("unknown", Build.UNKNOWN);
				props.put("user", Build.USER);

				props.put("isTablet", isTablet());
			} catch (JSONException e) {
				logError(e.getLocalizedMessage());
			}

			return props.toString();
		}

		@Override
		public void onBackKey() {
			// Order of precedence: the bar button flagged as back, then the cancel button's
			// script, then leaving the web view. After either script runs, goBack follows when the
			// Back or Cancel entry respectively sets navigate to back.
			String backScript = NavigationScripts.getBackKeyScript();
			if (backScript != null) {
				executeScript(backScript, false);

				if (NavigationScripts.isBackButton(R.id.webview_back)) {
					goBack();
				}
				return;
			}

			String cancelScript = NavigationScripts.getBarButtonScript(R.id.webview_cancel);
			if (cancelScript != null) {
				executeScript(cancelScript, false);

				if (NavigationScripts.isBackButton(R.id.webview_cancel)) {
					goBack();
				}
				return;
			}

			((Host) activity).onExitWebView();
		}
	}
}
