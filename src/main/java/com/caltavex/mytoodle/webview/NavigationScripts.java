/*
 * Answers questions about a JSON navigation description held in static state: whether a native bar
 * button has a script, which JavaScript URL to run for a button or the back key, and whether a
 * button navigates back. setScript stores the JSON and the split flag that every later lookup
 * reads; until it is called, each lookup returns null, false or an empty string. Every search
 * parses the JSON again and walks the same bar and button keys, matching native buttons to JSON
 * entries by the titles kept in buttonTitles.
 */
package com.caltavex.mytoodle.webview;

import android.util.Log;

import com.caltavex.mytoodle.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NavigationScripts {
	/**
	 * Chooses which bar keys are searched: true searches leftNavigationItem then
	 * rightNavigationItem, false searches only navigationItem.
	 */
	private static boolean	useSplitNavigation	= false;
	/**
	 * Maps a native button resource id to the title its JSON entry must carry under
	 * barButtonItem.title; ids missing here never match any entry.
	 */
	private static final Map<Integer, String> buttonTitles = new HashMap<>();
	static {
		buttonTitles.put(R.id.webview_add, "New");
		buttonTitles.put(R.id.webview_save, "Save");
		buttonTitles.put(R.id.webview_cancel, "Cancel");
		buttonTitles.put(R.id.webview_menu, "Actions");
		buttonTitles.put(R.id.webview_archive, "Archive");
		buttonTitles.put(R.id.webview_dashboard, "Dashboard");
		buttonTitles.put(R.id.webview_back, "Back");
	}

	/**
	 * Raw JSON text shared by all lookups; it is stored unparsed, so malformed text makes each
	 * later search fail rather than setScript.
	 */
	private static String scriptJson = null;

	private static void debug(String message) {
	}

	private static void logError(String message) { Log.e("NavigationItem", message); }

	/**
	 * Replaces the JSON and the split flag together, so the flag passed must match the layout of
	 * the new JSON.
	 */
	public static void setScript(String newScript, boolean isSplit) {
		useSplitNavigation = isSplit;
		scriptJson = newScript;
	}

	public static boolean hasScriptForButton(int buttonId) {
		return scriptJson != null && hasMatchingButton(buttonId);
	}

	/**
	 * Reads the title under a top-level key named by buttonType, not under the bar keys searched
	 * elsewhere; returns an empty string when no script is set or the path is missing.
	 */
	public static String getTitle(String buttonType) {
		String title = "";

		if (scriptJson != null) {
			try {
				title = new JSONObject(scriptJson).getJSONObject(buttonType).getString("title");
			} catch (JSONException e) {
				logError(e.getLocalizedMessage());
			}
		}
		return title;
	}

	/**
	 * Searches every bar key and, within it, leftBarButtonItem then rightBarButtonItem for an
	 * entry whose barButtonItem.title equals the mapped title. For example R.id.webview_save maps
	 * to "Save", so in non-split mode the search succeeds when
	 * navigationItem.rightBarButtonItem.barButtonItem.title is "Save".
	 */
	private static boolean hasMatchingButton(int buttonId) {
		String buttonTitle = buttonTitles.get(buttonId);
		if (buttonTitle == null) {
			logError("Did not find script for button " + buttonId);
			return false;
		}
		ArrayList<String> keys = new ArrayList<>();
		if (useSplitNavigation) {
			keys.add("leftNavigationItem");
			keys.add("rightNavigationItem");
		} else {
			keys.add("navigationItem");
		}

		ArrayList<String> buttonKeys = new ArrayList<>();
		buttonKeys.add("leftBarButtonItem");
		buttonKeys.add("rightBarButtonItem");
		JSONObject json = null;
		for (String barKey : keys) {
			for (String buttonKey : buttonKeys) {
				try {
					json = new JSONObject(scriptJson);
					// A boolean entry holds no button; reading a button object as boolean fails and it is inspected below
					json.getJSONObject(barKey).getBoolean(buttonKey);
				} catch (JSONException refEx) {
					// json is still null only when the text itself failed to parse, which would
					// fail for every key, so the search stops at once.
					if (json == null) {
						return false;
					}
					try {
						JSONObject item = json.getJSONObject(barKey).getJSONObject(buttonKey);
						JSONObject barItem = item.getJSONObject("barButtonItem");
						String itemTitle = barItem.getString("title");
						if (itemTitle.equals(buttonTitle)) {
							return true;
						}
					} catch (JSONException ex) { /* Ignore */ }
				}
			}
		}
		return false;
	}

	public static String getBarButtonScript(int buttonId) {
		String script = null;

		if (scriptJson == null) {
			return script;
		}

		// An unmapped id yields an empty string rather than null, so the result is then the bare
		// prefix "javascript:".
		String callback = findButtonScript(buttonId);
		if (callback != null) {
			debug("Bar button script for title " + buttonTitles.get(buttonId) + " is: " + callback);
			// The prefix makes the callback loadable through WebView.loadUrl, and
			// WebViewMainFragment.executeScript ignores strings without it.
			script = "javascript:" + callback;
		} else {
			debug("Bar button script for title " + buttonTitles.get(buttonId) + " is null.");
		}

		return script;
	}

	private static String findButtonScript(int buttonId) {

		String title = buttonTitles.get(buttonId);
		if (title == null) {
			logError("Did not find script for button " + buttonId);
			return "";
		}
		ArrayList<String> keys = new ArrayList<>();
		if (useSplitNavigation) {
			keys.add("leftNavigationItem");
			keys.add("rightNavigationItem");
		} else {
			keys.add("navigationItem");
		}

		ArrayList<String> buttonKeys = new ArrayList<>();
		buttonKeys.add("leftBarButtonItem");
		buttonKeys.add("rightBarButtonItem");
		return findCallbackScript(title, keys, buttonKeys);
	}

	/**
	 * Returns the callback of the first entry, in bar-key then left-to-right order, whose title
	 * matches; entries that are booleans, missing, or lack a title are skipped.
	 */
	private static String findCallbackScript(String title, ArrayList<String> keys, ArrayList<String> buttonKeys) {
		JSONObject json = null;
		for (String barKey : keys) {
			for (String buttonKey : buttonKeys) {
				try {
					json = new JSONObject(scriptJson);
					json.getJSONObject(barKey).getBoolean(buttonKey);
				} catch (JSONException refEx) {
					if (json == null) {
						return null;
					}
					try {
						JSONObject item = json.getJSONObject(barKey).getJSONObject(buttonKey);
						JSONObject barItem = item.getJSONObject("barButtonItem");
						String itemTitle = barItem.getString("title");
						if (itemTitle.equals(title)) {
							// A matching entry without a callback throws here, and the search
							// moves on to the next entry.
							return item.getJSONObject("barButtonItem").getString("callback");
						}
					} catch (JSONException ex) { /* Ignore */ }
				}
			}
		}
		return null;
	}

	public static String getBackKeyScript() {
		String script = null;

		if (scriptJson == null) {
			return script;
		}
		String callback = findBackKeyScript();
		if (callback != null) {
			debug("Back key script is: " + callback);
			script = "javascript:" + callback;
		} else {
			debug("Back key script is null.");
		}
		return script;
	}

	/**
	 * Ignores titles: the back key uses whichever bar button is flagged as the back action.
	 */
	private static String findBackKeyScript() {
		ArrayList<String> keys = new ArrayList<>();
		if (useSplitNavigation) {
			keys.add("leftNavigationItem");
			keys.add("rightNavigationItem");
		} else {
			keys.add("navigationItem");
		}

		ArrayList<String> buttonKeys = new ArrayList<>();
		buttonKeys.add("leftBarButtonItem");
		buttonKeys.add("rightBarButtonItem");
		return findBackCallback(keys, buttonKeys);
	}

	/**
	 * Returns the callback of the first entry whose barButtonItem.back is the string "yes"; any
	 * other value, or a missing back field, skips the entry.
	 */
	private static String findBackCallback(ArrayList<String> keys, ArrayList<String> buttonKeys) {
		JSONObject json = null;
		for (String barKey : keys) {
			for (String buttonKey : buttonKeys) {
				try {
					json = new JSONObject(scriptJson);
					json.getJSONObject(barKey).getBoolean(buttonKey);
				} catch (JSONException refEx) {
					if (json == null) {
						return null;
					}
					try {
						JSONObject item = json.getJSONObject(barKey).getJSONObject(buttonKey);
						JSONObject barItem = item.getJSONObject("barButtonItem");
						String backString = barItem.getString("back");
						if (backString.equals("yes")) {
							JSONObject item2 = json.getJSONObject(barKey).getJSONObject(buttonKey);
							return item2.getJSONObject("barButtonItem").getString("callback");
						}
					} catch (JSONException ex) { /* Ignore */ }
				}
			}
		}
		return null;
	}

	/**
	 * Returns false without a script or for an unmapped id; otherwise it delegates to
	 * isNavigateBack using the same key order as the other searches.
	 */
	public static boolean isBackButton(int buttonId) {
		if (scriptJson == null) {
			return false;
		}

		String title = buttonTitles.get(buttonId);
		if (title == null) {
			logError("Did not find button " + buttonId);
			return false;
		}
		ArrayList<String> keys = new ArrayList<>();
		if (useSplitNavigation) {
			keys.add("leftNavigationItem");
			keys.add("rightNavigationItem");
		} else {
			keys.add("navigationItem");
		}

		ArrayList<String> buttonKeys = new ArrayList<>();
		buttonKeys.add("leftBarButtonItem");
		buttonKeys.add("rightBarButtonItem");

		return isNavigateBack(title, keys, buttonKeys);
	}

	/**
	 * The first entry with a matching title decides the answer: true only if its
	 * barButtonItem.navigate is "back", false for any other value; a missing navigate field skips
	 * on to later entries.
	 */
	private static boolean isNavigateBack(String title, ArrayList<String> keys, ArrayList<String> buttonKeys) {
		JSONObject json = null;
		for (String barKey : keys) {
			for (String buttonKey : buttonKeys) {
				try {
					json = new JSONObject(scriptJson);
					json.getJSONObject(barKey).getBoolean(buttonKey);
				} catch (JSONException refEx) {
					if (json == null) {
						return false;
					}
					try {
						JSONObject item = json.getJSONObject(barKey).getJSONObject(buttonKey);
						JSONObject barItem = item.getJSONObject("barButtonItem");
						String itemTitle = barItem.getString("title");
						if (itemTitle.equals(title)) {
							JSONObject item2 = json.getJSONObject(barKey).getJSONObject(buttonKey);
							String navigateValue = item2.getJSONObject("barButtonItem").getString("navigate");
							return navigateValue.equals("back");
						}
					} catch (JSONException ex) { /* Ignore */ }
				}
			}
		}
		return false;
	}
}
