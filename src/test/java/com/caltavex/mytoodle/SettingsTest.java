/*
 * Drives the account settings activity through its preference lists as a user would and checks
 * what each choice leaves behind. setUp adds the account and inserts the fixture data before every
 * test. open builds the activity and can step into a nested category. click finds a preference by
 * key and clicks its row in the current fragment's list, and choose and type then act on the
 * latest dialog. Every step idles the main looper so fragment changes and dialogs settle before
 * the next lookup. The tests then read shared preferences, account user data, provider rows,
 * periodic syncs and task editors built afterwards.
 */
package com.caltavex.mytoodle;

import static com.caltavex.mytoodle.DataFixture.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.Manifest;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TimePicker;

import com.caltavex.mytoodle.provider.ContextTable;
import com.caltavex.mytoodle.provider.FolderTable;
import com.caltavex.mytoodle.provider.TasksContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

/** The settings screens as a user drives them: each click goes through the preference list. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Authority under which periodic syncs and sync requests are looked up for the account.
	 */
	static final String AUTHORITY = "com.caltavex.mytoodle.provider";
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The default preferences the settings screens write; they persist across several open calls
	 * within one test.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final Account account = new Account("a@x", "com.caltavex.mytoodle");
	/**
	 * Set by open; current and click read it, so every test must call open first.
	 */
	private ActivityController<AccountPreferenceActivity> settings;

	@Before
	public void setUp() {
		AccountManager.get(app).addAccountExplicitly(account, "refresh", null);
		DataFixture.insertAll();
	}

	/**
	 * Runs queued main-looper work, such as posted fragment transactions, so that current()
	 * returns the newly shown fragment.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private PreferenceFragment current() {
		// After a category click this is the nested fragment, since it replaces the one in the
		// container.
		return (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(R.id.preference_container);
	}

	/** Opens Settings and, above 0, the nested screen of that category (1 Data … 7 Share template). */
	private void open(int category) {
		settings = Robolectric.buildActivity(AccountPreferenceActivity.class).setup();
		idle();
		// Category n picks entry n-1, e.g. open(5) clicks "nested_preference_new_task_defaults"; 0
		// stays on the top list.
		if (category > 0)
			click(new String[] { "data", "display", "fields_used", "meta_information", "new_task_defaults",
					"notifications", "share_template" }[category - 1]);
	}

	/** Taps a row of the current screen's list; a bare category name taps "nested_preference_" + it. */
	private Preference click(String key) {
		PreferenceFragment f = current();
		// Full keys start with "preference_" and are used as they stand; anything else is a
		// category name and gets the nested prefix.
		Preference p = f.findPreference(key.startsWith("preference_") ? key : "nested_preference_" + key);
		ListView list = (ListView) f.getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		// Rows are matched by identity with the preference object; if it is not in the list,
		// nothing is clicked but p is still returned.
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == p)
				list.performItemClick(null, i, adapter.getItemId(i));
		idle();
		return p;
	}

	/** Picks the entry with this value in a list setting's dialog. */
	private void choose(String key, String value) {
		ListPreference p = (ListPreference) click(key);
		// The value's index in the preference's values is the row to click in the dialog's list,
		// e.g. "60" for sync frequency.
		int i = p.findIndexOfValue(value);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
		idle();
	}

	/** Types into a text setting's dialog and presses OK. */
	private void type(String key, String text) {
		EditTextPreference p = (EditTextPreference) click(key);
		// The text goes into the preference's own EditText, which the positive button then saves.
		p.getEditText().setText(text);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void syncFrequencySetsThePeriodicSync() {
		open(0);
		// The chosen value is in minutes: "60" must give one periodic sync of 3600 seconds and the
		// summary "1 hr".
		choose("preference_sync_frequency", "60");
		List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(account, AUTHORITY);
		assertEquals(1, syncs.size());
		assertEquals(3600, syncs.get(0).period);
		assertEquals("60", prefs.getString("preference_sync_frequency", null));
		assertEquals("1 hr", current().findPreference("preference_sync_frequency").getSummary());
	}

	@Test
	public void deleteLocalDataThenSignOut() {
		AccountManager am = AccountManager.get(app);
		// Nonzero sync markers are seeded so the later asserts show the delete reset them to zero.
		am.setUserData(account, "lastedit_task", "1234");
		StatePreferences.getStatePreferences(app).edit().putLong("last_synced", 99).commit();
		open(1);
		click("preference_data_delete_resync");
		assertTrue(settings.get().isFinishing());
		assertEquals(0, count(TasksContract.contentUri, null) + count(FolderTable.contentUri, null)
				+ count(ContextTable.contentUri, null));
		assertEquals("0", am.getUserData(account, "lastedit_task"));
		assertEquals(0, StatePreferences.getStatePreferences(app).getLong("last_synced", -1));
		// Delete-and-resync keeps the account; only the sign-out variant below removes it.
		assertEquals(1, am.getAccountsByType(account.type).length);

		// The first delete emptied the tables, so the fixture is inserted again before testing
		// sign-out.
		DataFixture.insertAll();
		open(1);
		click("preference_data_delete_signout");
		assertEquals(0, count(TasksContract.contentUri, null));
		assertEquals(0, am.getAccountsByType(account.type).length);
	}

	@Test
	public void syncAndOverwriteMarksEveryTaskAndRequestsASync() {
		assertEquals(0, count(TasksContract.contentUri, "localupdated=1"));
		open(1);
		click("preference_sync_and_overwrite_website");
		// Every fixture task, seven in all, is marked locally updated, none were before.
		assertEquals(7, count(TasksContract.contentUri, "localupdated=1"));
		assertEquals(1, ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests);
		assertTrue(settings.get().isFinishing());
	}

	/**
	 * Built after the settings were changed, so the new editor reads the current preferences.
	 */
	private TaskEditActivity newTask() {
		return Robolectric.buildActivity(TaskEditActivity.class,
				new Intent(Intent.ACTION_INSERT, TasksContract.contentUri)).setup().get();
	}

	@Test
	public void fieldsUsedHideEditorRows() {
		open(3);
		click("preference_fields_used_goal");
		TaskEditActivity editor = newTask();
		assertEquals(View.VISIBLE, editor.findViewById(R.id.goal_row).getVisibility());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.folder_row).getVisibility());

		// Preferences persist across open calls, so the goal box is toggled twice in all and the
		// folder box once; only after that are both rows hidden.
		open(3);
		click("preference_fields_used_goal");
		click("preference_fields_used_folder");
		editor = newTask();
		assertEquals(View.GONE, editor.findViewById(R.id.goal_row).getVisibility());
		assertEquals(View.GONE, editor.findViewById(R.id.folder_row).getVisibility());
	}

	@Test
	public void newTaskDefaultsFillANewTask() {
		open(5);
		// Each chosen value must be one of the list preference's values, or its index lookup finds
		// no row.
		choose("preference_new_task_default_folder", "11");
		choose("preference_new_task_default_context", "22");
		choose("preference_new_task_default_priority", "2");
		choose("preference_new_task_default_duedate", "2");
		// a due date enables the due time and reminder rows
		click("preference_new_task_default_duetime");
		// The due-time row opens its own time dialog rather than a list or text dialog.
		android.app.Dialog time = ShadowDialog.getLatestDialog();
		((TimePicker) time.findViewById(R.id.timePicker)).setHour(9);
		((TimePicker) time.findViewById(R.id.timePicker)).setMinute(30);
		time.findViewById(R.id.setButton).performClick();
		choose("preference_new_task_default_alarm", "60");
		choose("preference_new_task_default_status", "1");
		type("preference_new_task_default_tag", "errand");
		type("preference_new_task_default_length", "45");
		click("preference_new_task_default_star");

		TaskEditActivity editor = newTask();
		EditText title = (EditText) editor.findViewById(R.id.text_title);
		title.setText("defaults");
		// Without a focused view the done press would not see the typed title.
		shadowOf(editor).setCurrentFocus(title); // Robolectric tracks the focused view apart from the window
		editor.findViewById(R.id.donebar_done).performClick();
		idle();
		Cursor c = DataFixture.resolver().query(TasksContract.contentUri, null, "title='defaults'", null, null);
		assertTrue(c.moveToFirst());
		// Today's date at 9:30 local time, turned into the expected duetime the same way the
		// editor stores it.
		Calendar nine = DateUtils.getCalendarAfterDays(0);
		DateUtils.clearTime(nine);
		nine.set(Calendar.HOUR_OF_DAY, 9);
		nine.set(Calendar.MINUTE, 30);
		String[] columns = { "folder", "context", "priority", "duedate", "duetime", "remind", "status", "tag", "length", "star", "localadded" };
		String[] expected = { "11", "22", "2", String.valueOf(DataFixture.day(1)),
				String.valueOf(DateUtils.toLocalEpochSeconds(nine.getTimeInMillis())), "60", "1", "errand", "45", "1", "1" };
		// Each failure message names the column, so a wrong default points straight to its field.
		for (int i = 0; i < columns.length; i++)
			assertEquals(columns[i], expected[i], c.getString(c.getColumnIndex(columns[i])));
		c.close();
	}

	@Test
	public void clearingTheDefaultDueDateClearsItsTimeAndReminder() {
		// Seeding a due date, time and alarm makes their clearing visible after the due date is
		// set to "0".
		prefs.edit().putString("preference_new_task_default_duedate", "1").putString("preference_new_task_default_duetime", "9:30")
				.putString("preference_new_task_default_alarm", "60").commit();
		open(5);
		choose("preference_new_task_default_duedate", "0");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The three preferences are joined in order duedate, duetime, alarm and compared in one
		// assert.
		assertEquals("0,99:99,0", prefs.getString("preference_new_task_default_duedate", null) + ","
				+ prefs.getString("preference_new_task_default_duetime", null) + ","
				+ prefs.getString("preference_new_task_default_alarm", null));
		// With no default due date the due-time row is disabled.
		assertFalse(current().findPreference("preference_new_task_default_duetime").isEnabled());
	}

	@Test
	public void shareTemplateRefusesAnEmptyEntry() {
		open(7);
		type("preference_share_template_subject", "Task ${Title}");
		assertEquals("Task ${Title}", prefs.getString("preference_share_template_subject", null));
		// An empty subject is not stored; the setting falls back to "${Title}".
		type("preference_share_template_subject", "");
		assertEquals("${Title}", prefs.getString("preference_share_template_subject", null));
		type("preference_share_template_text", "");
		// An empty text likewise falls back to the template built by the nested fragment.
		assertEquals(AccountNestedPreferenceFragment.buildTextTemplate(app),
				prefs.getString("preference_share_template_text", null));
		// the nested screen sits on the back stack, so back returns to the categories
		assertEquals(1, settings.get().getFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void locationRemindersAskForThePermission() {
		open(6);
		// Clicking checks the box first; the permission outcome decides whether it stays checked.
		CheckBoxPreference location = (CheckBoxPreference) click("preference_notification_location");
		assertTrue(location.isChecked());
		// a fragment's request goes out as the system's permission screen
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(settings.get()).getNextStartedActivity()
				.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
		// refused: the setting is turned off again
		current().onRequestPermissionsResult(1, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
				new int[] { PackageManager.PERMISSION_DENIED });
		// The denied result unchecks the box again.
		assertFalse(location.isChecked());
		// already granted: the location receiver is told at once
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// With the permission granted, the click keeps the box checked and broadcasts at once
		// instead of asking.
		click("preference_notification_location");
		assertTrue(location.isChecked());
		assertEquals("com.caltavex.mytoodle.action.PROVIDER_CHANGED",
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
	}
}
