/*
 * Drives the web-view activity under Robolectric as a signed-in user would. Each test opens an
 * area by its integer type, then acts through the page's JavaScript bridge, the toolbar, the
 * floating add button, the back key or the drawer. A local task service, started once for the
 * class, issues the code that signIn trades for tokens, which are stored on a fresh account before
 * every test. The helpers idle the main looper after each action so posted work has run before any
 * assertion. Most checks read the web view shadow's last loaded URL, because the activity answers
 * the page by loading javascript: URLs.
 */
package com.caltavex.mytoodle.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.caltavex.mytoodle.NotebookListActivity;
import com.caltavex.mytoodle.R;
import com.caltavex.mytoodle.StatePreferences;
import com.caltavex.mytoodle.TaskListActivity;
import com.caltavex.mytoodle.syncadapter.SyncAdapterTest;
import com.caltavex.mytoodle.toodledo.HttpTransport;
import com.caltavex.mytoodle.toodledo.ToodledoClient;
import com.google.api.client.auth.oauth2.TokenResponse;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

import stubs.taskservice.TaskService;

/** The Outlines, Habits and Lists screens as a signed-in user drives them (J35). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncAdapterTest.SystemAccountManager.class)
public class WebViewMainActivityTest {
	/**
	 * Used both as the account type and as the auth token type; the refresh test peeks the token
	 * under this same type, so the two must match.
	 */
	private static final String TYPE = "com.caltavex.mytoodle";
	/** The pages' list and editor states, as they send them (www/*\/index.android.html). */
	private static final String LIST = nav("{barButtonItem:{title:'New',callback:'showEditor()'}}", "false");
	private static final String EDITOR = nav("{barButtonItem:{title:'Save',callback:'save()'}}",
			"{barButtonItem:{title:'Cancel',callback:'showList()'}}");

	private static TaskService service;
	private Context app;
	private AccountManager am;
	private Account account;
	/**
	 * Kept from sign-in to compare against what the bridge returns and to prove that a refresh
	 * replaced it.
	 */
	private String accessToken;

	@BeforeClass
	public static void startService() {
		service = TaskService.start(SyncAdapterTest.PORT);
	}

	@AfterClass
	public static void stopService() {
		service.stop();
	}

	@Before
	public void signIn() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Trades a fresh code from the service for a token pair. The refresh token becomes the
		// account's password, which the refresh path later uses, and the access token is cached as
		// the account's auth token.
		TokenResponse token = new ToodledoClient(new HttpTransport(), 164).fetchToken(service.issueCode());
		am = AccountManager.get(app);
		account = new Account("u@x", TYPE);
		am.addAccountExplicitly(account, token.getRefreshToken(), null);
		accessToken = token.getAccessToken();
		am.setAuthToken(account, TYPE, accessToken);
	}

	/**
	 * Repeats one item under navigationItem, leftNavigationItem and rightNavigationItem, all
	 * titled Habits; e.g. nav("false", "false") gives an item with neither button.
	 */
	private static String nav(String right, String left) {
		String item = "{title:'Habits',leftBarButtonItem:" + left + ",rightBarButtonItem:" + right + "}";
		return "{navigationItem:" + item + ",leftNavigationItem:" + item + ",rightNavigationItem:" + item + "}";
	}

	private static void idle() {
		// Long enough for the posted menu invalidation's frame, short of the 2 s exit window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Opens an area the way the task list's drawer does. */
	private WebViewMainActivity open(int type) {
		// The area travels as the TOODLEDO_WEBVIEW extra: 1 Outlines, 2 Habits, 3 Lists, as the
		// first test's arrays show. setup runs create, start and resume before the idle.
		WebViewMainActivity a = Robolectric.buildActivity(WebViewMainActivity.class,
				new Intent(app, WebViewMainActivity.class).putExtra("TOODLEDO_WEBVIEW", type)).setup().get();
		idle();
		return a;
	}

	private static ToodleWebView web(WebViewMainActivity a) {
		return a.findViewById(R.id.toodle_webview);
	}

	private static String lastUrl(WebViewMainActivity a) {
		return shadowOf(web(a)).getLastLoadedUrl();
	}

	/** Calls the bridge method the page calls as Android.method(args). */
	private static Object js(WebViewMainActivity a, String method, String... args) throws Exception {
		// The activity registers its bridge under the name Android, the same name the page uses to
		// call it.
		Object bridge = shadowOf(web(a)).getJavascriptInterface("Android");
		Class<?>[] types = new Class<?>[args.length];
		// Every bridge method called here takes only strings, so the signature comes from the
		// number of args; js(a, "refresh") looks up refresh().
		Arrays.fill(types, String.class);
		Method m = bridge.getClass().getMethod(method, types);
		// Only methods that carry @JavascriptInterface are reachable from the page, so a missing
		// annotation fails here, reporting the method name.
		assertTrue(method, m.isAnnotationPresent(JavascriptInterface.class));
		// setAccessible lets invoke succeed even when the bridge's class is not public.
		m.setAccessible(true);
		Object result = m.invoke(bridge, (Object[]) args);
		idle();
		return result;
	}

	/** The back key as the window hands it to the focused page before the input method. */
	private static void pressBack(WebViewMainActivity a) {
		// Sends a down event then an up event, one whole press. The 100 ms idle keeps two presses
		// well inside the 2 s exit window that the back test relies on.
		web(a).dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		web(a).dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void eachAreaOpensItsDownloadedBundleElseItsAsset() throws Exception {
		// Asset and bundle folder names differ only for Outlines (outline vs outlines), so each
		// area checks its own pair.
		String[] assets = {"outline", "habits", "lists"}, bundles = {"outlines", "habits", "lists"};
		String[] titles = {"Outlines", "Habits", "Lists"};
		for (int type = 1; type <= 3; type++) {
			String page = "www/" + assets[type - 1] + "/index.android.html";
			// Opening the asset first fails the test when the page is absent, before the activity
			// is asked to load it.
			app.getAssets().open(page).close();
			WebViewMainActivity a = open(type);
			assertEquals("file:///android_asset/" + page, lastUrl(a));
			assertEquals(titles[type - 1], ((TextView) a.findViewById(R.id.toolbarTitle)).getText().toString());

			// Where the d/ updater unzips the area's bundle (its sub directory of the files dir).
			File dir = app.getFileStreamPath(bundles[type - 1]);
			// The directory must be newly created; the reopened activity must then prefer this
			// file over the asset.
			assertTrue(dir.mkdir());
			new FileWriter(new File(dir, "index.android.html")).append("<html></html>").close();
			// A new activity is opened, so the choice between bundle and asset is made again when
			// it is created.
			assertEquals("file:///data/data/com.caltavex.mytoodle/files/" + bundles[type - 1] + "/index.android.html",
					lastUrl(open(type)));
		}
	}

	@Test
	public void bridgeAnswersTheTokenAndRefreshesItThroughTheAuthenticator() throws Exception {
		WebViewMainActivity a = open(2);
		// Returns the account's cached auth token, here the one signIn stored.
		assertEquals(accessToken, js(a, "getAccessToken"));

		// Stores a script template in which %@ is replaced by the quoted token, so after a refresh
		// the page receives javascript:showToken('<token>').
		js(a, "assignToken", "showToken(%@)");
		js(a, "refresh");
		// The refresh exchanged the stored refresh token and cached the new access token on the
		// account, which is where it is read back.
		String refreshed = am.peekAuthToken(account, TYPE);
		assertNotEquals(accessToken, refreshed);
		assertEquals("javascript:showToken('" + refreshed + "')", lastUrl(a));
		assertEquals(refreshed, js(a, "getAccessToken"));

		// A refused refresh token (revoked at the service) gives the page nothing.
		am.setPassword(account, "revoked");
		js(a, "refresh");
		// The last URL is still the previous call's script, so no callback ran. The token read now
		// returns null, so the failure also drops the cached token.
		assertEquals("javascript:showToken('" + refreshed + "')", lastUrl(a));
		assertNull(js(a, "getAccessToken"));
	}

	@Test
	public void navigationItemShowsItsButtonsAndAButtonRunsItsScript() throws Exception {
		WebViewMainActivity a = open(2);
		View add = a.findViewById(R.id.add_floating_button);
		Toolbar toolbar = a.findViewById(R.id.toolbar);

		// A right button whose callback opens the editor appears as the floating add button, with
		// Save hidden; a click loads the callback as a javascript: URL.
		js(a, "setNavigationItem", LIST);
		assertEquals(View.VISIBLE, add.getVisibility());
		assertFalse(toolbar.getMenu().findItem(R.id.webview_save).isVisible());
		add.performClick();
		assertEquals("javascript:showEditor()", lastUrl(a));

		// Only the title differs from EDITOR, which checks that the toolbar title follows the
		// item's title field.
		js(a, "setNavigationItem", EDITOR.replace("'Habits'", "'New habit'"));
		assertEquals("New habit", ((TextView) a.findViewById(R.id.toolbarTitle)).getText().toString());
		assertEquals(View.INVISIBLE, add.getVisibility());
		// A Save right button hides the floating button and shows the webview_save menu item,
		// which runs save().
		assertTrue(toolbar.getMenu().findItem(R.id.webview_save).isVisible());
		toolbar.getMenu().performIdentifierAction(R.id.webview_save, 0);
		assertEquals("javascript:save()", lastUrl(a));
	}

	@Test
	public void setAlarmAndDeleteAlarmScheduleAndCancelAHabitAlarm() throws Exception {
		WebViewMainActivity a = open(2);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Seconds since the epoch, an hour ahead, because the page sends unixtimestamp in seconds;
		// the alarm is expected at at * 1000 ms.
		long at = System.currentTimeMillis() / 1000 + 3600;

		// The JSON mirrors the pages' loose form, with unquoted keys and single-quoted strings.
		js(a, "setAlarm", "{id:7,unixtimestamp:" + at + ",title:'Walk'}");
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(at * 1000, alarm.triggerAtTime);
		// Only the id is sent, and it is enough to cancel the alarm set under id 7.
		js(a, "deleteAlarm", "{id:7}");
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		// When it goes off, the habit's notification is posted under its id (J34).
		js(a, "setAlarm", "{id:7,unixtimestamp:" + at + ",title:'Walk'}");
		// fireAlarm delivers the alarm's pending intent; the idle then lets the receiver post the
		// notification.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		idle();
		Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
		assertEquals("Walk", String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TITLE)));

		// A time already past is dropped.
		js(a, "setAlarm", "{id:8,unixtimestamp:" + (at - 7200) + ",title:'Run'}");
		// at - 7200 lands an hour before now, so nothing new is scheduled.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void backRunsThePageBackScriptElseGoesBackElseAsksToPressAgain() throws Exception {
		WebViewMainActivity a = open(3);
		ShadowWebView page = shadowOf(web(a));

		// With a left Cancel button whose callback is showList(), back runs that callback instead
		// of leaving.
		js(a, "setNavigationItem", EDITOR);
		pressBack(a);
		assertEquals("javascript:showList()", lastUrl(a));

		js(a, "setNavigationItem", nav("false",
				"{barButtonItem:{title:'Back',back:'yes',navigate:'back',callback:'closeItem()'}}"));
		// The shadow now reports history, so a left button with back:'yes' and navigate:'back'
		// both runs closeItem() and goes back exactly once, without finishing.
		page.setCanGoBack(true);
		pressBack(a);
		assertEquals("javascript:closeItem()", lastUrl(a));
		assertEquals(1, page.getGoBackInvocations());
		assertFalse(a.isFinishing());

		// The list has no left button, so the first back only shows a toast, and a second press
		// within the exit window finishes the activity.
		js(a, "setNavigationItem", LIST);
		pressBack(a);
		assertEquals("Press again to exit.", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		pressBack(a);
		assertTrue(a.isFinishing());
	}

	@Test
	public void drawerSwitchesBetweenTheAreasTasksAndNotes() {
		// Opened on Outlines; performItemClick with a flat position acts as a tap at that row of
		// the drawer.
		WebViewMainActivity a = open(1);
		ExpandableListView drawer = a.findViewById(R.id.left_drawer);
		// Groups: 0 account, 1 Tasks, 2 Notes, 3 Outlines, 4 Habits, 5 Lists.
		drawer.performItemClick(null, 4, 0);
		idle();
		assertEquals("file:///android_asset/www/habits/index.android.html", lastUrl(a));
		assertEquals("Habits", ((TextView) a.findViewById(R.id.toolbarTitle)).getText().toString());
		// The chosen area is persisted under the area key of the state preferences.
		assertEquals("habits", StatePreferences.getStatePreferences(a).getString("area", null));

		// Tasks is tapped, then position 2, which after the group expands is one of its rows
		// rather than Notes. That row starts TaskListActivity with a viewby extra and finishes
		// this screen.
		drawer.performItemClick(null, 1, 0);
		drawer.performItemClick(null, 2, 0);
		Intent tasks = shadowOf(a).getNextStartedActivity();
		assertEquals(TaskListActivity.class.getName(), tasks.getComponent().getClassName());
		assertTrue(tasks.hasExtra("com.caltavex.mytoodle.viewby"));
		assertTrue(a.isFinishing());

		a = open(3);
		drawer = a.findViewById(R.id.left_drawer);
		// The same pattern for Notes: once the group at 2 is expanded, position 3 is its first
		// row, which opens the notebook list and records notes as the area.
		drawer.performItemClick(null, 2, 0);
		drawer.performItemClick(null, 3, 0);
		assertEquals(NotebookListActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals("notes", StatePreferences.getStatePreferences(a).getString("area", null));
	}
}
