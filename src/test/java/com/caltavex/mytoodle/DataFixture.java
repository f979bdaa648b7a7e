/*
 * Seeds the Robolectric content provider for data-layer tests and reads results back. insertAll
 * first adds the folders, contexts, goal and location through named, then the tasks made by task
 * and stored by insert. The static a holds the first task's id so tests and the subtask can refer
 * to it. The query helpers titles, column, count and read run plain provider queries, and
 * listTitles runs exactly the query the task list's loader would build.
 */
package com.caltavex.mytoodle;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.view.View;

import com.caltavex.mytoodle.provider.BadgeCounter;
import com.caltavex.mytoodle.provider.ContextTable;
import com.caltavex.mytoodle.provider.FolderTable;
import com.caltavex.mytoodle.provider.GoalTable;
import com.caltavex.mytoodle.provider.LocationTable;
import com.caltavex.mytoodle.provider.SavedSearchTable;
import com.caltavex.mytoodle.provider.TaskWrapper;
import com.caltavex.mytoodle.provider.TasksContract;
import com.caltavex.mytoodle.toodledo.model.Task;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The tasks the data-layer tests share, inserted through the provider as the app does (a new
 * task gets a random temporary id). Folders Alpha (11, ord 1) and Beta (12, ord 2), contexts Home
 * (21) and Work (22), goal Fit (31), location Office (41).
 * a: Beta, Home, Fit, Office, top priority, starred, due today, 30 min, daily, tags "home, car",
 *    next action, added 2 days ago; a1: its subtask; b: Alpha, Work, start today, due tomorrow,
 *    tag "work", modified yesterday; c: negative priority, 150 min; d: Alpha, completed
 *    yesterday; e: Home, waiting (deferred); f: starts in 3 days, tag "home".
 */
public class DataFixture {
	/**
	 * Id of task a, set by insertAll; a1 uses it as its parent.
	 */
	public static long a;

	public static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** Noon of the day offset from today, as the editor stores due and start dates. */
	public static long day(int offset) {
		// Example: day(1) is tomorrow at noon, in epoch seconds.
		return DateUtils.toNoonEpochSeconds(DateUtils.getCalendarAfterDays(offset).getTimeInMillis());
	}

	public static long daysAgo(int days) {
		// Epoch seconds, not milliseconds; the long literal keeps days times 86400 from
		// overflowing int for large day counts.
		return System.currentTimeMillis() / 1000 - days * 86400L;
	}

	public static void named(Uri uri, long id, String name, int ord) {
		ContentValues v = new ContentValues();
		v.put("serverid", id);
		v.put("name", name);
		// Only folders get ord and the achived flag, and only goals get archived; contexts and
		// locations get just the shared columns.
		if (uri.equals(FolderTable.contentUri)) {
			v.put("ord", ord);
			v.put("achived", 0);
		}
		if (uri.equals(GoalTable.contentUri))
			v.put("archived", 0);
		v.put("account", "a@x");
		v.put("localdeleted", 0);
		v.put("localupdated", 0);
		resolver().insert(uri, v);
	}

	public static Task task(String title) {
		Task t = new Task();
		// A random id, as the app gives a new task; insert returns it, so callers need not read it
		// back.
		t.id = RandomIds.nextRandomLong();
		t.title = title;
		// Defaults to thirty days back, so callers that care about added or modified times
		// overwrite them after this call.
		t.added = t.modified = daysAgo(30);
		return t;
	}

	public static long insert(Task t) {
		// Inserted through the provider under account a@x, so the provider's own insert logic
		// applies as it does in the app.
		resolver().insert(TasksContract.contentUri, new TaskWrapper("a@x", t).toContentValues());
		return t.id;
	}

	public static void insertAll() {
		named(FolderTable.contentUri, 11, "Alpha", 1);
		named(FolderTable.contentUri, 12, "Beta", 2);
		named(ContextTable.contentUri, 21, "Home", 0);
		named(ContextTable.contentUri, 22, "Work", 0);
		named(GoalTable.contentUri, 31, "Fit", 0);
		named(LocationTable.contentUri, 41, "Office", 0);

		Task t = task("a");
		t.folder = 12L; t.context = 21L; t.goal = 31L; t.location = 41L; t.priority = 3; t.star = 1;
		t.duedate = day(0); t.length = 30; t.repeat = "FREQ=DAILY"; t.tag = "home, car"; t.status = 1;
		t.added = daysAgo(2); t.modified = daysAgo(10);
		// a must be inserted before a1, because a1's parent is a's id.
		a = insert(t);
		t = task("a1");
		t.parent = a; t.priority = 0; t.added = t.modified = daysAgo(40);
		insert(t);
		t = task("b");
		t.folder = 11L; t.context = 22L; t.startdate = day(0); t.duedate = day(1); t.tag = "work";
		t.added = daysAgo(20); t.modified = daysAgo(1);
		insert(t);
		t = task("c");
		t.priority = -1; t.length = 150;
		insert(t);
		t = task("d");
		t.folder = 11L; t.priority = 0; t.completed = daysAgo(1); t.added = daysAgo(3); t.modified = daysAgo(1);
		insert(t);
		t = task("e");
		t.context = 21L; t.status = 5;
		insert(t);
		t = task("f");
		t.startdate = day(3); t.tag = "home";
		insert(t);
	}

	public static void savedSearch(long id, String bool, String json) {
		ContentValues v = new ContentValues();
		v.put("serverid", id);
		v.put("name", "search " + id);
		v.put("ord", id);
		v.put("bool", bool);
		v.put("json", json);
		v.put("account", "a@x");
		resolver().insert(SavedSearchTable.contentUri, v);
	}

	/** Titles of the tasks the task list shows for a view, by title or in the list's own order. */
	public static String listTitles(ListSortManager view, boolean byTitle) {
		// Builds the loader the task list would build and reads its uri, selection, args and order
		// without starting it; the query itself runs here.
		CursorLoader loader = (CursorLoader) new TaskListLoaderCallbacks(RuntimeEnvironment.getApplication(), null,
				new View(RuntimeEnvironment.getApplication()), 0, null, view).onCreateLoader(0, null);
		return titles(loader.getUri(), loader.getSelection(), Arrays.asList(loader.getSelectionArgs()),
				byTitle ? "title" : loader.getSortOrder());
	}

	/** Titles of the tasks a selection gives, in the given order, e.g. "a,b". */
	public static String titles(Uri uri, String selection, List<String> args, String order) {
		return column(uri, "title", selection, args, order);
	}

	/** One column of the rows a selection gives, in the given order, comma-joined. */
	public static String column(Uri uri, String column, String selection, List<String> args, String order) {
		// Null args are passed on as null, not as an empty array.
		Cursor c = resolver().query(uri, null, selection, args == null ? null : args.toArray(new String[0]), order);
		List<String> values = new ArrayList<String>();
		while (c.moveToNext())
			values.add(c.getString(c.getColumnIndex(column)));
		c.close();
		// An empty result gives an empty string.
		return String.join(",", values);
	}

	public static int count(Uri uri, String selection, String... args) {
		Cursor c = resolver().query(uri, null, selection, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** The first task a selection gives, or null. */
	public static TaskWrapper read(Uri uri, String selection, String... args) {
		Cursor c = resolver().query(uri, null, selection, args, null);
		try {
			if (!c.moveToFirst())
				return null;
			TaskWrapper w = new TaskWrapper();
			w.readFromCursor(c);
			return w;
		} finally {
			c.close();
		}
	}

	/** The badge counter is a process-wide singleton bound to the first context it is given: a test starts it anew. */
	public static void resetBadgeCounter() throws Exception {
		// Clearing the private static instance field by reflection makes the next use build a new
		// counter for the current test's application.
		Field instance = BadgeCounter.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}
}
