/*
 * Hosts a WebViewMainFragment that shows one of three web areas, picked by an int extra on the
 * launch intent: 1 outlines, 2 habits, 3 lists. The navigation drawer either switches area in
 * place or leaves for the native task and notebook screens. Switching in place saves the area name
 * to state preferences and reloads the fragment's start page. The fragment calls back through the
 * Host methods to pass navigation scripts, which set the title, the subtitle and the toolbar
 * buttons onPrepareOptionsMenu shows. The Host methods also schedule or cancel habit alarms from
 * JSON. While the drawer is open, back closes it, and onExitWebView leaves only on a second call
 * within two seconds.
 */
package com.caltavex.mytoodle.webview;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.caltavex.mytoodle.BaseToolbarActivity;
import com.caltavex.mytoodle.CompatUtils;
import com.caltavex.mytoodle.ListSortManager;
import com.caltavex.mytoodle.NavigationDrawer;
import com.caltavex.mytoodle.NotebookListActivity;
import com.caltavex.mytoodle.PreferenceHelper;
import com.caltavex.mytoodle.R;
import com.caltavex.mytoodle.StatePreferences;
import com.caltavex.mytoodle.TaskListActivity;
import com.caltavex.mytoodle.filter.FilterList;
import com.caltavex.mytoodle.habitsource.HabitSourceList;
import com.caltavex.mytoodle.habitviewby.HabitOptionList;
import com.caltavex.mytoodle.notification.HabitAlarmNotificationReceiver;
import com.caltavex.mytoodle.outlineviewby.OutlineOptionList;
import com.caltavex.mytoodle.viewby.ViewByOptionList;

import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewMainActivity extends BaseToolbarActivity implements
		WebViewMainFragment.Host {

	private SharedPreferences prefs;

	protected WebViewMainFragment fragment;

	/**
	 * The area now shown: 1 outlines, 2 habits, 3 lists; it is 0 only until onCreate reads the
	 * intent, which rejects 0.
	 */
	private int viewType = 0;
	/**
	 * The last title and subtitle applied; onPrepareOptionsMenu applies them again once the drawer
	 * is closed.
	 */
	private String title = "";
	private String subtitle = "";

	//
	// Drawer navigation fields.
	//
	private ListSortManager sortManager;
	private FilterList taskList;
	private ViewByOptionList notebookList;
	private NavigationDrawer drawer;
	private NavigationDrawer.DrawerCallbacks drawerListener = new NavigationDrawer.DrawerCallbacks() {
		@Override
		public void openTaskFilter(int position, long id) {
			// Records the area before handing over to TaskListActivity; finish() removes this
			// activity, so going back from the task list does not return here.
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putString("area", "tasks");
			editor.apply();

			final Intent intent = new Intent(WebViewMainActivity.this, TaskListActivity.class);
			// The filter key is the string form of the drawer item at the chosen position.
			String filterKey = taskList.getItem(position).toString();
			intent.putExtra("com.caltavex.mytoodle.viewby", filterKey);
			startActivity(intent);
			finish();
		}

		@Override
		public void openNoteFilter(int position, long id) {
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putString("area", "notes");
			editor.apply();

			final Intent intent = new Intent(WebViewMainActivity.this, NotebookListActivity.class);
			String filterKey = notebookList.getItem(position).toString();
			intent.putExtra("com.caltavex.mytoodle.viewby", filterKey);
			startActivity(intent);
			finish();
		}

		@Override
		public void openHabits(int position, long id) {
			// Picking the area already shown only resets the title to the area name, without
			// reloading the page.
			if (viewType == 2) {
				updateTitle(null);
			} else {
				updateTitle("Habits");
				// largeScreen comes from the last onResume, so the loading subtitle only shows on
				// large layouts.
				if (largeScreen) {
					updateSubtitle("Loading ... ");
				}
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putString("area", "habits");
				editor.apply();

				viewType = 2;
				fragment.setPageType(viewType);
				fragment.reloadStartUrl();
			}
		}

		@Override
		public void openOutlines(int position, long id) {
			if (viewType == 1) {
				updateTitle(null);
			} else {
				updateTitle("Outlines");
				if (largeScreen) {
					updateSubtitle("Loading ... ");
				}
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putString("area", "outlines");
				editor.apply();

				viewType = 1;
				fragment.setPageType(viewType);
				fragment.reloadStartUrl();
			}
		}

		@Override
		public void openLists(int position, long id) {
			if (viewType == 3) {
				updateTitle(null);
			} else {
				updateTitle("Lists");
				if (largeScreen) {
					updateSubtitle("Loading ... ");
				}
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putString("area", "lists");
				editor.apply();

				viewType = 3;
				fragment.setPageType(viewType);
				fragment.reloadStartUrl();
			}
		}

		@Override
		public void onSelectionChanged(int position, long id) {
			log("onSelectionChanged:position=" + position + ",id=" + id);
			// Stores the chosen id as the current folder's filter; the title then becomes Outlines
			// for viewType 1 and Habits for any other area.
			setFilter(id);
			final String filterName = (viewType == 1)
					? "Outlines" : "Habits";
			updateTitle(filterName);
		}
	};

	private final ExecutorService executor = Executors.newCachedThreadPool();
	private boolean largeScreen = false;
	private MenuItem saveItem;
	private MenuItem menuItem;
	private MenuItem archiveItem;
	private MenuItem dashboardItem;

	private static void log(String s) {
		// no op
	}

	private static void logError(String s) {
		Log.e("WebViewMainActivity", s);
	}

	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(0, 0);
		log("onPause");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreate");
		// A missing extra gives 0, which fails at once instead of showing an unknown page.
		viewType = getIntent().getIntExtra("TOODLEDO_WEBVIEW", 0);
		if (viewType == 0) {
			throw new IllegalArgumentException("Cannot instantiate unknown webview!");
		}
		// Order matters: updateSubtitle calls into the fragment, so initFragment must run first,
		// and updateTitle(null) needs viewType already set to pick the area name.
		initAdapters();
		initFragment();
		updateTitle(null);
		updateSubtitle(null);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.webview_activity;
	}

	private void initAdapters() {
		// The drawer lists read the default shared preferences, while the area and filter ids go
		// to the separate state preferences held in prefs.
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		prefs = StatePreferences.getStatePreferences(this);
		sortManager = new ListSortManager(this);
		taskList = new FilterList(
				getSupportActionBar().getThemedContext(), R.layout.drawer_list_item, settings);
		notebookList = new ViewByOptionList(
				getSupportActionBar().getThemedContext(), R.layout.drawer_list_item, settings);
		HabitSourceList habitSourceList = new HabitSourceList(
				getSupportActionBar().getThemedContext(), R.layout.drawer_list_item, settings);
		HabitOptionList habitOptionList = new HabitOptionList(
				getSupportActionBar().getThemedContext(), R.layout.drawer_list_item, settings);
		OutlineOptionList outlineOptionList = new OutlineOptionList(
				getSupportActionBar().getThemedContext(), R.layout.drawer_list_item, settings);
		drawer = new NavigationDrawer(this, drawerListener, taskList, notebookList,
				habitSourceList, habitOptionList, outlineOptionList);
	}

	private void initFragment() {
		// Looked up from the layout by id, not created here; the rest of the class calls it
		// without a null check.
		fragment = (WebViewMainFragment)
				getSupportFragmentManager().findFragmentById(R.id.webview_fragment);
		fragment.setPageType(viewType);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		log("onResume");
		// The mask keeps only the size bucket, so LARGE and XLARGE both count as large; it is
		// worked out again on every resume.
		largeScreen = (getResources().getConfiguration().screenLayout &
				Configuration.SCREENLAYOUT_SIZE_MASK) >=
				Configuration.SCREENLAYOUT_SIZE_LARGE;
		updateTitle(null);
	}

	private void setFilter(long id) {
		log("setFilter:id=" + id);
		sortManager.getFolder().setId(id);
		SharedPreferences.Editor editor = prefs.edit();
		// The saved id is keyed per folder through scopedKey, so each folder keeps its own filter.
		String key = PreferenceHelper.scopedKey("filter", sortManager.getFolder().toString());
		editor.putLong(key, id);
		editor.apply();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		log("onCreateOptionsMenu");
		getMenuInflater().inflate(R.menu.webview_navbar, menu);
		saveItem = menu.findItem(R.id.webview_save);
		menuItem = menu.findItem(R.id.webview_menu);
		archiveItem = menu.findItem(R.id.webview_archive);
		dashboardItem = menu.findItem(R.id.webview_dashboard);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		log("onPrepareOptionsMenu");

		// Each toolbar button shows only while the drawer is closed and the current navigation
		// script defines a handler for its id.
		boolean drawerOpen = drawer.isDrawerOpen();
		boolean hasSaveHandler = NavigationScripts.hasScriptForButton(R.id.webview_save);
		saveItem.setVisible(!drawerOpen && hasSaveHandler);
		boolean hasMenuHandler = NavigationScripts.hasScriptForButton(R.id.webview_menu);
		menuItem.setVisible(!drawerOpen && hasMenuHandler);
		// The Archive and Dashboard items are only updated in the habits area.
		if (viewType == 2) {
			updateHabitsItems(drawerOpen);
		}
		boolean hasAddHandler = NavigationScripts.hasScriptForButton(R.id.webview_add);
		fragment.setButtonVisible((!drawerOpen && hasAddHandler));
		// restore focus on web view
		if (!drawerOpen) {
			fragment.focusWebView();
			// Applies the saved title and subtitle again now that the drawer is closed.
			updateTitle(title);
			updateSubtitle(subtitle);
		}
		return true;
	}

	private void updateHabitsItems(boolean drawerOpen) {
		boolean hasArchiveHandler = NavigationScripts.hasScriptForButton(R.id.webview_archive);
		// A null item means the inflated menu has no such id; this is logged instead of failing.
		if (archiveItem != null) {
			archiveItem.setVisible(!drawerOpen && (hasArchiveHandler));
		} else {
			logError("Habits view has not set Archive button!");
		}
		boolean hasDashHandler = NavigationScripts.hasScriptForButton(R.id.webview_dashboard);
		if (dashboardItem != null) {
			dashboardItem.setVisible(!drawerOpen && hasDashHandler);
		} else {
			logError("Habits view has not set Dashboard button!");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// The drawer toggle gets the first chance; any other item runs the bar button script for
		// its id in the fragment, flagged when that id is the back button.
		if (drawer.onOptionsItemSelected(item)) {
			handled = true;
		} else {
			String script = NavigationScripts.getBarButtonScript(item.getItemId());
			fragment.executeScript(script, NavigationScripts.isBackButton(item.getItemId()));
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		drawer.onPostCreate(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawer.onConfigurationChanged(newConfig);
	}

	private void updateTitle(String newTitle) {
		// Null or empty falls back to the area name; for example viewType 2 gives Habits. For a
		// viewType outside 1 to 3 the title keeps its previous value.
		if (newTitle == null || newTitle.isEmpty()) {
			switch (viewType) {
				case 1:
					title = "Outlines";
					break;
				case 2:
					title = "Habits";
					break;
				case 3:
					title = "Lists";
					break;
			}
		} else {
			title = newTitle;
		}
		// runOnUiThread runs at once on the UI thread and posts otherwise, so this can be called
		// from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setActionBarTitle(title);
			}
		});
	}

	private void updateSubtitle(String newSubtitle) {
		// The subtitle is shown only on tablet devices; a null or empty value keeps the previous
		// subtitle and shows it again.
		if (fragment.isTabletDevice()) {
			if (newSubtitle != null && !newSubtitle.isEmpty()) {
				subtitle = newSubtitle;
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setSubtitle(subtitle);
				}
			});
		}
	}

	//
	// Called from Fragment.
	//

	@Override
	public void navigateTo(String navigationScript, boolean isSplit) {
		// With split navigation the left item becomes the title and the right the subtitle.
		// Invalidating the menu re-runs onPrepareOptionsMenu so button visibility follows the new
		// scripts.
		NavigationScripts.setScript(navigationScript, isSplit);
		if (isSplit) {
			final String leftTitle = NavigationScripts.getTitle("leftNavigationItem");
			updateTitle(leftTitle);
			final String rightTitle = NavigationScripts.getTitle("rightNavigationItem");
			updateSubtitle(rightTitle);
		} else {
			final String title = NavigationScripts.getTitle("navigationItem");
			updateTitle(title);
		}
		invalidateOptionsMenu();
	}

	@Override
	public void scheduleAlarm(String jsonString) {
		// Any field not read stays at its default if the JSON fails to parse or a key is missing,
		// and the check below then skips scheduling.
		int id = 0;
		long unixtimestamp = 0l;
		String title = "";
		try {
			JSONObject json = new JSONObject(jsonString);
			id = json.getInt("id");
			unixtimestamp = json.getLong("unixtimestamp");
			title = json.getString("title");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Needs a positive id and time and a non-empty title; the time arrives in seconds, so 1500
		// becomes 1500000 ms.
		if (id > 0 && unixtimestamp > 0 && !title.equals("")) {
			scheduleHabitAlarm(id, title, unixtimestamp * 1000L);
		}
	}

	private void scheduleHabitAlarm(int alarmId, String alarmTitle, final long unixtimestamp) {
		Calendar calNow = Calendar.getInstance();
		Calendar calSet = Calendar.getInstance();
		calSet.setTimeInMillis(unixtimestamp);
		// Times already past are dropped; a time equal to now is still scheduled.
		if (!calSet.before(calNow)) {
			final Intent iReminder = new Intent(getBaseContext(), HabitAlarmNotificationReceiver.class);
			iReminder.putExtra("alarm_title", alarmTitle);
			iReminder.putExtra("alarm_id", alarmId);
			// The alarm id is the request code, so each habit gets its own PendingIntent, and
			// FLAG_UPDATE_CURRENT replaces the title extra when the alarm is scheduled again.
			PendingIntent alarmIntent = PendingIntent.getBroadcast(getBaseContext(), alarmId, iReminder, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			CompatUtils.setAlarm(alarmManager, unixtimestamp, alarmIntent);
		}
	}

	@Override
	public void cancelAlarm(String jsonString) {
		int alarmId = 0;
		try {
			JSONObject json = new JSONObject(jsonString);
			alarmId = json.getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (alarmId > 0) {
			final Intent iReminder = new Intent(getBaseContext(), HabitAlarmNotificationReceiver.class);
			// Same receiver and request code as when scheduling, so this matches that
			// PendingIntent; extras take no part in the match.
			final PendingIntent alarmIntent = PendingIntent.getBroadcast(getBaseContext(), alarmId, iReminder, 0);
			final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(alarmIntent);
		}
	}

	@Override
	public int getPageType() {
		return viewType;
	}

	@Override
	protected boolean isBackInterceptEnabled() {
		// Back is intercepted only while the drawer is open, and then only closes it.
		return drawer.isDrawerOpen();
	}

	@Override
	protected void onBackIntercepted() {
		drawer.closeDrawer();
	}

	/**
	 * Set by the first exit request and cleared by a runnable posted for 2000 ms later.
	 */
	private boolean exitArmed = false;

	@Override
	public void onExitWebView() {
		if (exitArmed) {
			// A second request within the two seconds performs the normal back action.
			super.onBackPressed();
		} else {
			exitArmed = true;
			Toast.makeText(this, "Press again to exit.", Toast.LENGTH_SHORT).show();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					exitArmed = false;
				}
			}, 2000);
		}
	}

	@Override
	public void onAddButtonClicked() {
		// The floating add button runs its script in the same way as the toolbar buttons.
		String script = NavigationScripts.getBarButtonScript(R.id.webview_add);
		fragment.executeScript(script, NavigationScripts.isBackButton(R.id.webview_add));
	}

	@Override
	public boolean isTabletLayout() {
		// The value from the last onResume; it stays false until the first resume.
		return largeScreen;
	}

}
