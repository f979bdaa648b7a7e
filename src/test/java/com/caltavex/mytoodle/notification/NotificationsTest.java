/*
 * Sets up tasks and locations through the fixture's provider, lets the main looper run what the
 * app does in response, then fires or sends what Android would and reads back what the app
 * produced. Alarms are read from the shadow alarm manager, and notifications from the shadow
 * notification manager by id: 1 for the due summary, 2 for add-task and 5 for a location. Taps are
 * simulated by sending a notification's content intent and reading the activity it starts. setUp
 * empties JobIntentService's static enqueuer map and sets the default zone; tearDown puts back the
 * zone saved at construction and clears the spinner property one test sets.
 */
package com.caltavex.mytoodle.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;

import com.caltavex.mytoodle.DataFixture;
import com.caltavex.mytoodle.DateUtils;
import com.caltavex.mytoodle.StatePreferences;
import com.caltavex.mytoodle.SyncStatusShadow;
import com.caltavex.mytoodle.TaskEditActivity;
import com.caltavex.mytoodle.TaskListActivity;
import com.caltavex.mytoodle.filter.DueDateFilter;
import com.caltavex.mytoodle.filter.LocationFilter;
import com.caltavex.mytoodle.provider.LocationTable;
import com.caltavex.mytoodle.provider.TasksContract;
import com.caltavex.mytoodle.toodledo.model.Task;
import com.google.android.gms.awareness.fence.FenceProximityReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.TimeZone;

/**
 * Reminders, the overdue and add-task notifications, location reminders and habit alarms as Android
 * delivers them: the provider's change broadcast, the alarm manager's alarms, the job that registers
 * fences, the fence alert, and what lands in the notification manager. Runs at UTC+1 so that the
 * local-time arithmetic shows.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	private static final long MINUTE = 60000L, HOUR = 60 * MINUTE;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shadows of the application's own alarm and notification services, which the code under test
	 * uses too, so what it schedules and posts shows here.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	private final ShadowNotificationManager shade =
			shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	/**
	 * Read when the test object is built, before setUp changes the default zone, so that tearDown
	 * can restore it.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception {
		// JobIntentService keeps each service's enqueuer, bound to the first test's job scheduler
		Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
		enqueuers.setAccessible(true);
		((Map<?, ?>) enqueuers.get(null)).clear();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
		// Set only by the test that opens the task list, and cleared here for every test.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	private void setting(String key, boolean on) {
		// commit writes at once, so the setting holds before the looper next runs the app's
		// reactions.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, on).commit();
	}

	private static void idle() {
		// Runs the main looper's queued work, where the app's provider-change and broadcast
		// handling take place.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A task due at the instant given, reminding remind minutes earlier, stored as the editor stores it. */
	private static void reminded(String title, long due, int remind) {
		Task t = DataFixture.task(title);
		// The due day as noon epoch seconds and the due instant as local epoch seconds, as the
		// editor stores them; the reminder fires remind minutes before the due instant.
		t.duedate = DateUtils.toNoonEpochSeconds(due);
		t.duetime = DateUtils.toLocalEpochSeconds(due);
		t.remind = remind;
		DataFixture.insert(t);
	}

	private static void atLocation(String title, long location, boolean completed) {
		Task t = DataFixture.task(title);
		t.location = location;
		// A completed task is marked done one day ago, and an open one has completed 0.
		t.completed = completed ? DataFixture.daysAgo(1) : 0;
		DataFixture.insert(t);
	}

	private static void location(long id, String name, double lat, double lon) {
		ContentValues v = new ContentValues();
		// serverid is the id that tasks' location field refers to, and the key a location's fence
		// is registered under (location 43 gives fence "43").
		v.put("serverid", id);
		v.put("name", name);
		v.put("lat", lat);
		v.put("lon", lon);
		v.put("account", "a@x");
		v.put("localdeleted", 0);
		DataFixture.resolver().insert(LocationTable.contentUri, v);
	}

	/** The activity intent a notification's tap starts. */
	private Intent tap(Notification n) throws Exception {
		// Sending the content intent starts its activity, and idle runs that start so the shadow
		// records it.
		n.contentIntent.send();
		idle();
		return shadowOf(app).getNextStartedActivity();
	}

	/** The activity an intent with a content Uri starts, its type resolved through the provider. */
	private String opened(Intent intent) {
		// The type is resolved through the provider and set together with the data, since setting
		// the data alone would clear any type; resolving then finds the activity that handles that
		// Uri and type.
		Intent typed = new Intent(intent).setDataAndType(intent.getData(), intent.resolveType(app));
		return app.getPackageManager().resolveActivity(typed, 0).activityInfo.name;
	}

	private static String title(Notification n) {
		// A missing title becomes the string "null" instead of a null.
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	private static String[] lines(Notification n) {
		// The inbox-style lines the notification carries, converted to plain strings.
		CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		String[] result = new String[lines.length];
		for (int i = 0; i < lines.length; i++)
			result[i] = lines[i].toString();
		return result;
	}

	@Test
	public void reminderAlarmNotifiesItsTaskAndTheNextAlarmIsSet() throws Exception {
		setting("preference_notification_alarm", true);
		setting("preference_notification_alarm_ringtone_insistent", true);
		DataFixture.titles(TasksContract.contentUri, null, null, null); // the database opens before the clock is read
		// Three seconds ahead, rounded down to a whole second, because the stored times have only
		// second precision; the first task, due 30 minutes after that with a 30-minute reminder,
		// must then be scheduled exactly at remindAt.
		long remindAt = (System.currentTimeMillis() / 1000 + 3) * 1000;
		reminded("call Ann", remindAt + 30 * MINUTE, 30);
		// Due three hours later with a 60-minute reminder, so its alarm lands at remindAt + 2
		// hours.
		reminded("call Bob", remindAt + 3 * HOUR, 60);
		idle();
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(remindAt, alarm.triggerAtTime);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);

		// Waits on the wall clock until remindAt has passed, so that when the alarm fires, the
		// reminder counts as due.
		while (System.currentTimeMillis() <= remindAt)
			Thread.sleep(50);
		alarms.fireAlarm(alarm);
		idle();
		assertEquals(1, shade.size());
		Notification n = shade.getAllNotifications().get(0);
		assertEquals("call Ann", title(n));
		// The insistent ringtone setting puts FLAG_INSISTENT on the notification.
		assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
		Intent open = tap(n);
		assertEquals(Intent.ACTION_EDIT, open.getAction());
		assertEquals(TaskEditActivity.class.getName(), opened(open));
		// The tap opens the editor on that task's Uri, which selects only the first task.
		assertEquals("call Ann", DataFixture.titles(open.getData(), null, null, null));
		// Once the first reminder has been handled, the second task's alarm is the next one set.
		assertEquals(remindAt + 2 * HOUR, alarms.peekNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void onlyAnOpenDatedTaskWithAFutureReminderSetsTheAlarmAtItsLocalTime() {
		setting("preference_notification_alarm", true);
		long now = System.currentTimeMillis();
		// Due in 10 minutes with a 30-minute reminder, so its reminder time has already passed;
		// the undated and completed tasks that follow set no alarm either.
		reminded("passed", now + 10 * MINUTE, 30);
		Task t = DataFixture.task("undated");
		t.remind = 30;
		DataFixture.insert(t);
		t = DataFixture.task("done");
		t.duedate = DataFixture.day(1);
		t.remind = 30;
		t.completed = DataFixture.daysAgo(0);
		DataFixture.insert(t);
		idle();
		assertNull(alarms.peekNextScheduledAlarm());

		setting("preference_notification_alarm", false);
		// One day ahead, on a whole second; with a 60-minute reminder its alarm would be due -
		// HOUR.
		long due = (now / 1000 + 24 * 3600) * 1000;
		reminded("dated", due, 60);
		idle();
		assertNull("setting off", alarms.peekNextScheduledAlarm());

		// a new zone: the reminder keeps its wall-clock time, 8 hours earlier at Tokyo
		setting("preference_notification_alarm", true);
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		// The zone-change broadcast makes the app schedule the alarm again.
		app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		idle();
		// The alarm is due less the 60-minute reminder less the 8-hour shift, because the stored
		// local time keeps its wall-clock reading.
		assertEquals(due - HOUR - 8 * HOUR, alarms.peekNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void overdueSummaryAndAddTaskNotificationFollowTheirSettings() throws Exception {
		Task t = DataFixture.task("pay rent");
		// Two tasks past their due day count as overdue; the task due today and the completed one
		// do not.
		t.duedate = DataFixture.day(-2);
		DataFixture.insert(t);
		t = DataFixture.task("file taxes");
		t.duedate = DataFixture.day(-1);
		DataFixture.insert(t);
		t = DataFixture.task("today");
		t.duedate = DataFixture.day(0);
		DataFixture.insert(t);
		t = DataFixture.task("done");
		t.duedate = DataFixture.day(-1);
		t.completed = DataFixture.daysAgo(0);
		DataFixture.insert(t);
		idle();
		// Both settings start off, so nothing is posted.
		assertEquals(0, shade.size());

		setting("preference_notification_overdue", true);
		setting("preference_notification_add", true);
		// The boot broadcast makes the app post the notifications its settings allow.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		Notification due = shade.getNotification(1);
		assertEquals("2 due tasks", title(due));
		String[] rows = lines(due);
		// One row per overdue task, oldest due day first, each ending in two spaces and the title.
		assertTrue(rows[0], rows[0].endsWith("  pay rent"));
		assertTrue(rows[1], rows[1].endsWith("  file taxes"));
		assertEquals(2, rows.length);
		Intent list = tap(due);
		assertEquals(TaskListActivity.class.getName(), list.getComponent().getClassName());
		// The tap opens the list under the due-date view, sorted by due date.
		assertEquals(new DueDateFilter().toString(), list.getStringExtra("com.caltavex.mytoodle.viewby"));
		assertEquals("Due Date", list.getStringExtra("com.caltavex.mytoodle.sortby"));

		Notification add = shade.getNotification(2);
		// The add-task notification is ongoing, and its tap opens the editor for a new task.
		assertTrue((add.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		Intent insert = tap(add);
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals(TaskEditActivity.class.getName(), opened(insert));

		setting("preference_notification_overdue", false);
		setting("preference_notification_add", false);
		// Any provider change, with both settings off, removes both notifications.
		DataFixture.insert(DataFixture.task("any change"));
		idle();
		assertEquals(0, shade.size());
	}

	@Test
	@Config(shadows = SyncStatusShadow.class)
	public void theTaskListShownPostsOrCancelsTheOverdueAndAddTaskNotifications() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true"); // the list's spinner, as on Android
		AccountManager.get(app).addAccountExplicitly(new Account("a@x", "com.caltavex.mytoodle"), "refresh", null);
		StatePreferences.getStatePreferences(app).edit().putBoolean("firstsync", false).commit();
		Task t = DataFixture.task("pay rent");
		t.duedate = DataFixture.day(-2);
		DataFixture.insert(t);
		idle();
		setting("preference_notification_overdue", true);
		setting("preference_notification_add", true);
		// Showing the list posts the due summary and the add-task notification once the looper
		// runs.
		ActivityController<TaskListActivity> list = Robolectric.buildActivity(TaskListActivity.class).setup();
		idle();
		assertEquals("1 due tasks", title(shade.getNotification(1)));
		assertNotNull(shade.getNotification(2));

		list.pause();
		setting("preference_notification_overdue", false);
		setting("preference_notification_add", false);
		// Resuming after the settings are turned off cancels both notifications.
		list.resume();
		idle();
		assertEquals(0, shade.size());
	}

	/** The proximity alert the fence stand-in registered for a fence key, or null. */
	private PendingIntent fenceAlert(String key) {
		// Built with the same component and fence:key data as the registered alert, so
		// PendingIntent matches it; FLAG_NO_CREATE gives null when nothing is registered, and
		// FLAG_MUTABLE lets the send fill in extras.
		Intent alert = new Intent(app, FenceProximityReceiver.class).setData(Uri.fromParts("fence", key, null));
		return PendingIntent.getBroadcast(app, 0, alert, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
	}

	/** The device crosses a fence's circle, as the location manager reports it. */
	private void cross(String key, boolean entering) throws Exception {
		// The fill-in intent carries the entering flag, as the location manager's proximity alert
		// would.
		fenceAlert(key).send(app, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, entering));
		idle();
	}

	@Test
	public void withTheSettingAndPermissionEnteringALocationNotifiesItsOpenTasks() throws Exception {
		location(41, "Office", 52.52, 13.40);
		location(42, "Gym", 52.50, 13.30);
		atLocation("print slides", 41, false);
		atLocation("buy toner", 41, false);
		atLocation("old memo", 41, true);
		atLocation("swim", 42, false);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		idle();
		JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// 1234 is the id of the fence registration job; with the setting off, none is queued.
		assertNull("setting off", jobs.getPendingJob(1234));
		setting("preference_notification_location", true);
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// With the setting on but the location permission denied, the boot broadcast still queues
		// no job.
		assertNull("no permission", jobs.getPendingJob(1234));

		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Once permission is granted, adding a location queues the job.
		location(43, "Home", 52.40, 13.10);
		idle();
		assertNotNull(jobs.getPendingJob(1234));
		Robolectric.setupService(RegisterFenceIntentService.class).onHandleWork(new Intent()); // the queued job's work
		idle();
		assertNull("no registration failure shown", ShadowToast.getLatestToast());
		// The job's work registers a fence for each location, including the new location 43.
		assertNotNull(fenceAlert("43"));

		cross("41", true);
		// Entering the Office fence lists its two open tasks and leaves out the completed memo;
		// the rows are sorted before comparing, since the test does not rely on their order.
		Notification n = shade.getNotification(5);
		assertEquals("Office", title(n));
		String[] rows = lines(n);
		Arrays.sort(rows);
		assertArrayEquals(new String[] {"buy toner", "print slides"}, rows);
		Intent list = tap(n);
		assertEquals(TaskListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(new LocationFilter().toString(), list.getStringExtra("com.caltavex.mytoodle.viewby"));
		// The tap opens the list under the location view, filtered by the location's serverid.
		assertEquals(41L, list.getLongExtra("com.caltavex.mytoodle.filter", 0));
		cross("41", false);
		// Leaving the fence removes its notification.
		assertNull(shade.getNotification(5));

		cross("42", true); // a single task opens in the editor
		Intent open = tap(shade.getNotification(5));
		assertEquals(TaskEditActivity.class.getName(), opened(open));
		assertEquals("swim", DataFixture.titles(open.getData(), null, null, null));
	}
}
