/*
 * Shared setup and helpers for the editor tests. Before each test it registers account a@x,
 * inserts DataFixture's tasks and turns on every field in FIELDS. open builds TaskEditActivity
 * through setup and keeps the controller in ctl and the activity in a, which every other helper
 * reads, so open or edit must run before click, pick, typeTitle or dialog. Rows are found by
 * title, so titles within a test must be unique among undeleted tasks.
 */
package com.caltavex.mytoodle;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.AdapterView;
import android.widget.EditText;

import com.caltavex.mytoodle.provider.TaskWrapper;
import com.caltavex.mytoodle.provider.TasksContract;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

/**
 * Drives TaskEditActivity as a user does: an account "a@x" with DataFixture's tasks, every field
 * shown, the editor opened by an intent, fields tapped and the title finished with the done bar.
 */
public abstract class TaskEditTestBase {
	/**
	 * Each name is set true under the key "preference_fields_used_" plus the name.
	 */
	static final String[] FIELDS = {"context", "folder", "star", "goal", "location", "repeat", "length", "timer",
			"priority", "tag", "status", "startdate", "duedate", "alarm", "duetime", "starttime"};
	SharedPreferences prefs;
	TaskEditActivity a;
	ActivityController<TaskEditActivity> ctl;

	@Before
	public void setUpEditor() {
		// background work (clone, spinner loads) runs as it is started, so an idle sees it done
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(
				new Account("a@x", "com.caltavex.mytoodle"), "refresh", null);
		DataFixture.insertAll();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		SharedPreferences.Editor e = prefs.edit();
		for (String f : FIELDS)
			e.putBoolean("preference_fields_used_" + f, true);
		e.commit();
	}

	static void idle() {
		// Advances the main looper by 600 ms, running posted work and delayed work that falls due
		// in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	TaskEditActivity open(Intent intent) {
		ctl = Robolectric.buildActivity(TaskEditActivity.class, intent).setup();
		a = ctl.get();
		idle();
		return a;
	}

	TaskEditActivity edit(String title) {
		return open(new Intent(Intent.ACTION_EDIT, uri(title)));
	}

	/**
	 * The filter extra is read according to viewBy: a folder id for Folder, 0 for Main, the tag's
	 * hashCode for Tag in these tests.
	 */
	static Intent insert(String viewBy, long filter) {
		return new Intent(Intent.ACTION_INSERT, TasksContract.contentUri)
				.putExtra("com.caltavex.mytoodle.viewby", viewBy).putExtra("com.caltavex.mytoodle.filter", filter);
	}

	/** Taps the title, types it and presses the done bar's done. */
	void typeTitle(String text) {
		typeTitle(text, R.id.donebar_done);
	}

	void typeTitle(String text, int button) {
		EditText title = a.findViewById(R.id.text_title);
		title.performClick();
		// Focus is recorded on the shadow so the activity reports the title as focused while text
		// is entered.
		shadowOf(a).setCurrentFocus(title);
		title.setText(text);
		click(button);
	}

	/** Picks the spinner row whose item id is the given value, as a user's choice does. */
	void pick(int spinnerId, long value) {
		AdapterView<?> s = a.findViewById(spinnerId);
		for (int i = 0; i < s.getCount(); i++)
			if (s.getAdapter().getItemId(i) == value) {
				s.setSelection(i);
				idle();
				return;
			}
		// Reached when no row's item id matches, naming the value.
		throw new AssertionError("no " + value);
	}

	<T extends DialogFragment> T dialog(String tag) {
		idle();
		// Unchecked cast: the caller's type must match the fragment under the tag. The result is
		// null if none is registered.
		return (T) a.getSupportFragmentManager().findFragmentByTag(tag);
	}

	void click(int id) {
		a.findViewById(id).performClick();
		idle();
	}

	static Uri uri(String title) {
		Cursor c = DataFixture.resolver().query(TasksContract.contentUri, null, "title=?", new String[] {title}, null);
		try {
			// Returns the first matching row's URI, or null when no task has that title. It also
			// matches rows marked localdeleted.
			return c.moveToFirst() ? ContentUris.withAppendedId(TasksContract.contentUri, c.getLong(c.getColumnIndex("_id"))) : null;
		} finally {
			c.close();
		}
	}

	static TaskWrapper row(String title) {
		// Unlike uri, skips rows marked localdeleted, so a deleted task reads as absent.
		return DataFixture.read(TasksContract.contentUri, "title=? AND localdeleted=0", title);
	}
}
