/*
 * Drives the Organize screen through Robolectric as a user would. For each of four kinds it taps
 * the kind's row, builds the list activity that tap started and presses the add button. It then
 * fills the editor and checks the stored row, returns to the list, taps the new row and renames
 * it. The helpers chain: a click starts an activity, edit consumes that started intent and drives
 * the editor to done, and row reads chosen columns back through the fixture resolver. A second
 * test checks that the documentation and about screens show text under their title.
 */
package com.caltavex.mytoodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Organize: each kind's list, its + and a tap on a row, as a user goes through them. */
@RunWith(RobolectricTestRunner.class)
public class OrganizeTest {

	/**
	 * Clicks every adapter row whose cursor "name" column equals name; with no match nothing is
	 * started, so the following edit has no intent to pick up.
	 */
	private static void tap(ListView list, String name) {
		Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (name.equals(((Cursor) adapter.getItem(i)).getString(((Cursor) adapter.getItem(i)).getColumnIndex("name"))))
				list.performItemClick(null, i, adapter.getItemId(i));
	}

	/** Opens the editor the last tap started, lets it fill its fields, types the name and presses done. */
	private static Uri edit(Activity from, String name, String action, FieldSetter fields) {
		// Takes the next started intent, so each edit consumes exactly the activity started by the
		// click just before it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(action, intent.getAction());
		// the manifest routes the intent, typed by the provider, to the editor
		Intent typed = new Intent(action).setDataAndType(intent.getData(), DataFixture.resolver().getType(intent.getData()));
		assertEquals(OrganizeEditActivity.class.getName(),
				from.getPackageManager().resolveActivity(typed, 0).activityInfo.name);
		// The editor gets the intent as started, not the typed copy, which only served the routing
		// check.
		OrganizeEditActivity editor = Robolectric.buildActivity(OrganizeEditActivity.class, intent).setup().get();
		((EditText) editor.findViewById(R.id.name)).setText(name);
		// The kind-specific fields are filled after the name and before done, so the save sees all
		// of them.
		fields.set(editor);
		editor.findViewById(R.id.donebar_done).performClick();
		// A finishing editor shows that done accepted the entries rather than staying open.
		assertTrue(editor.isFinishing());
		return intent.getData();
	}

	interface FieldSetter {
		void set(Activity editor);
	}

	/**
	 * Requires exactly one row with this name under uri and joins the listed columns in order,
	 * e.g. "account,localadded" gives "a@x,1".
	 */
	private static String row(Uri uri, String name, String columns) {
		Cursor c = DataFixture.resolver().query(uri, null, "name=?", new String[] { name }, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		StringBuilder values = new StringBuilder();
		for (String column : columns.split(","))
			values.append(values.length() == 0 ? "" : ",").append(c.getString(c.getColumnIndex(column)));
		c.close();
		return values.toString();
	}

	@Test
	public void addAndEditFoldersContextsGoalsAndLocations() {
		AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(
				new Account("a@x", "com.caltavex.mytoodle"), "refresh", null);
		// Supplies a goal for the goal editor's contributes spinner; the expected contributes
		// value 31 matches the number passed here.
		DataFixture.named(com.caltavex.mytoodle.provider.GoalTable.contentUri, 31, "Fit", 0);
		String[] kinds = { "folders", "contexts", "goals", "locations" };
		// Parallel arrays indexed by kind; each added entry lists the columns' expected values in
		// the same comma order, and contexts have neither, so their check is skipped.
		String[] columns = { "private", "", "level,contributes,archived", "description,lat,lon" };
		String[] added = { "1", "", "2,31,1", "desk,1.5,2.5" };
		FieldSetter[] setters = {
				e -> e.findViewById(R.id.privat).performClick(),
				e -> { },
				e -> {
					((Spinner) e.findViewById(R.id.level)).setSelection(2);
					((Spinner) e.findViewById(R.id.contributes)).setSelection(1);
					((CheckBox) e.findViewById(R.id.archived)).setChecked(true);
				},
				e -> {
					((EditText) e.findViewById(R.id.description)).setText("desk");
					((EditText) e.findViewById(R.id.lat)).setText("1.5");
					((EditText) e.findViewById(R.id.lon)).setText("2.5");
				} };
		ActivityController<OrganizeActivity> organize = Robolectric.buildActivity(OrganizeActivity.class).setup();
		for (int kind = 0; kind < 4; kind++) {
			((ListView) organize.get().findViewById(android.R.id.list)).performItemClick(null, kind, kind);
			Intent listIntent = shadowOf(organize.get()).getNextStartedActivity();
			// The list class comes from the started intent's component, so each kind runs its own
			// list activity.
			ActivityController<UriListActivity> lists = Robolectric.buildActivity(classOf(listIntent), listIntent).setup();
			lists.get().findViewById(R.id.add_floating_button).performClick();
			Uri uri = edit(lists.get(), "New", Intent.ACTION_INSERT, setters[kind]);
			// a new row carries the account, a temporary server id and the added flag for the sync
			assertEquals("a@x,1", row(uri, "New", "account,localadded"));
			// Any nonzero value passes; only the temporary id's presence is checked.
			assertTrue(Long.parseLong(row(uri, "New", "serverid")) != 0);
			if (!added[kind].isEmpty())
				assertEquals(kinds[kind], added[kind], row(uri, "New", columns[kind]));

			// back on the list the new row shows; a tap opens it for editing
			lists.pause().stop().restart().start().resume();
			// Robolectric keeps managed cursors apart from the framework, which requeries them on restart
			for (Cursor c : shadowOf(lists.get()).getManagedCursors())
				c.requery();
			// The list is looked up after the restart and requery so it reflects the inserted row.
			ListView list = (ListView) lists.get().findViewById(android.R.id.list);
			tap(list, "New");
			// No field setter runs, so the kind fields must survive a rename unchanged, as the
			// later check shows.
			edit(lists.get(), "Renamed", Intent.ACTION_EDIT, e -> { });
			assertEquals(kinds[kind], "1", row(uri, "Renamed", "localupdated"));
			if (!added[kind].isEmpty())
				assertEquals(kinds[kind], added[kind], row(uri, "Renamed", columns[kind]));
		}
	}

	/**
	 * The cast is unchecked; a class that does not load fails the test as an AssertionError.
	 */
	@SuppressWarnings("unchecked")
	private static Class<UriListActivity> classOf(Intent intent) {
		try {
			return (Class<UriListActivity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void documentationAndAboutOpen() {
		for (Class<? extends BaseToolbarActivity> screen : new Class[] { DocumentationActivity.class, AboutActivity.class }) {
			BaseToolbarActivity a = Robolectric.buildActivity(screen).setup().get();
			// More than 50 characters shows the body text was loaded, not just an empty view.
			assertTrue(((TextView) a.findViewById(R.id.text)).getText().length() > 50);
			assertEquals(screen == AboutActivity.class ? "About" : "Documentation",
					((TextView) a.findViewById(R.id.toolbarTitle)).getText().toString());
		}
	}
}
