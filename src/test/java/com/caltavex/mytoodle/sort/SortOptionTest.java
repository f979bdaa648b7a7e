/*
 * Checks how each stored sort key orders the tasks and splits them into labelled sections. setUp
 * loads the fixture and points a ListSortManager at the Main view. sortBy writes the first sort
 * key the way the sort screen does, and query asks the provider for tasks using the manager's
 * current ORDER BY. sections binds the resulting cursor to the manager's SortOption, reads each
 * row's section label and checks that section start positions agree in both directions. Further
 * tests cover per-view storage of sort keys and indented subtasks.
 */
package com.caltavex.mytoodle.sort;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.caltavex.mytoodle.DataFixture;
import com.caltavex.mytoodle.ListSortManager;
import com.caltavex.mytoodle.PreferenceHelper;
import com.caltavex.mytoodle.filter.ContextFilter;
import com.caltavex.mytoodle.filter.MainFilter;
import com.caltavex.mytoodle.provider.IndentedCursorBuilder;
import com.caltavex.mytoodle.provider.TaskWrapper;
import com.caltavex.mytoodle.provider.TasksContract;
import com.caltavex.mytoodle.toodledo.model.Task;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SortOptionTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The sort keys live in their own preferences file, sort_preference, rather than in the
	 * default preferences.
	 */
	private final SharedPreferences sortPrefs = context.getSharedPreferences("sort_preference", Context.MODE_PRIVATE);
	private ListSortManager manager;

	@Before
	public void setUp() {
		DataFixture.insertAll();
		manager = new ListSortManager(context);
		manager.setFolder(new MainFilter());
	}

	/** Stores the Main view's first sort key as the sort screen does. */
	private void sortBy(String title, boolean reverse) {
		SharedPreferences.Editor ed = sortPrefs.edit();
		// Both keys are scoped to the view name "Main", so other views keep their own values.
		PreferenceHelper.putScopedText(sortPrefs, ed, "preference_sort_first", "Main", title);
		PreferenceHelper.putScopedBoolean(sortPrefs, ed, "preference_sort_first_reverse", "Main", reverse);
		ed.commit();
	}

	/**
	 * "title:section" of each row in list order; each section starts where getPositionForSection
	 * says.
	 */
	private String sections(Cursor c, boolean indented) {
		// The SortOption is fetched afresh on each call so it reflects whatever sortBy stored
		// last. Binding the cursor is what lets it map positions to sections.
		SortOption sort = manager.getSortedItems();
		sort.bindCursor(c, indented);
		List<String> rows = new ArrayList<String>();
		int previous = -1;
		for (int i = 0; i < c.getCount(); i++) {
			int section = sort.getSectionForPosition(i);
			// At the first row of each new section, getPositionForSection must point back to that
			// row, which keeps the two lookups consistent.
			if (section != previous)
				assertEquals(i, sort.getPositionForSection(section));
			previous = section;
			// The SortOption does not move the cursor for us, so each row is positioned before its
			// title is read.
			c.moveToPosition(i);
			rows.add(c.getString(c.getColumnIndex("title")) + ":" + sort.getLabel(section));
		}
		// The cursor is closed here, so callers hand it over and must not use it again.
		c.close();
		return String.join(",", rows);
	}

	private Cursor query(String selection) {
		// The ORDER BY comes from the stored sort settings, so the row order changes with every
		// sortBy call.
		return DataFixture.resolver().query(TasksContract.contentUri, null, selection, null,
				manager.getSortSettings().getOrderBy(context));
	}

	@Test
	public void everySortKeyGivesItsOrderAndSections() {
		// Each pair is a key name and the expected "title:section" sequence for fixture tasks a, b
		// and c; Auto gives the same result as Alphabetical here.
		String[][] expected = {
				{ "Alphabetical", "a:Alphabetical,b:Alphabetical,c:Alphabetical" },
				{ "Auto", "a:Alphabetical,b:Alphabetical,c:Alphabetical" },
				{ "Importance", "a:Importance Level: 11,b:Importance Level: 6,c:Importance Level: 1" },
				{ "Due Date", "a:Due Today,b:Due Tomorrow,c:No Due Date" },
				{ "Start Date", "b:Start Today,a:No Start Date,c:No Start Date" },
				{ "Date Added", "c:Date Added,b:Date Added,a:Date Added" },
				{ "Date Modified", "b:Date Modified,a:Date Modified,c:Date Modified" },
				{ "Folder", "b:Alpha,a:Beta,c:No Folder" },
				{ "Context", "a:Home,b:Work,c:No Context" },
				{ "Goal", "a:Fit,b:No Goal,c:No Goal" },
				{ "Location", "a:Office,b:No Location,c:No Location" },
				{ "Priority", "a:3 Top,b:1 Medium,c:-1 Negative" },
				{ "Length", "a:1 Hour or Less,c:2 to 3 Hours,b:No Length" },
				{ "Repeat", "a:Daily,b:No repeat,c:No repeat" } };
		for (String[] key : expected) {
			sortBy(key[0], false);
			assertEquals(key[0], key[1], sections(query("title in ('a','b','c')"), false));
		}
		// Reversing Due Date reverses both the row order and the section order.
		sortBy("Due Date", true);
		assertEquals("c:No Due Date,b:Due Tomorrow,a:Due Today", sections(query("title in ('a','b','c')"), false));
	}

	@Test
	public void starStatusTagAndTimerSectionAndOrderTheTasks() {
		Task t = DataFixture.task("g");
		t.tag = "Zoo";
		// Task g has 5400 s stored, which is 1.5 hours and falls under "1:00 to 2:00".
		t.timer = 5400L;
		DataFixture.insert(t);
		t = DataFixture.task("h");
		t.timer = 1800L;
		// Task h has 1800 s stored plus 5400 s of running time, 7200 s in all, which lands it in
		// "2:00 to 3:00".
		t.timeron = System.currentTimeMillis() / 1000 - 5400; // running: two hours in all
		DataFixture.insert(t);
		// Each row lists the key, the tasks to select, the expected sections, and the expected
		// sections when reversed. In the Tag row, f and a share "home", and the tagless task c
		// comes last.
		String[][] expected = { // key, tasks, order and sections, the same reversed
				{ "Star", "'a','b','c'", "a:Starred,b:Not Starred,c:Not Starred", "b:Not Starred,c:Not Starred,a:Starred" },
				{ "Status", "'a','b','e'", "a:Next Action,e:Waiting,b:None", "b:None,e:Waiting,a:Next Action" },
				{ "Tag", "'a','b','c','f','g'", "f:home,a:home,b:work,g:Zoo,c:No Tag", "c:No Tag,g:Zoo,b:work,a:home,f:home" },
				{ "Timer", "'b','g','h'", "g:1:00 to 2:00,h:2:00 to 3:00,b:No Timer", "b:No Timer,h:2:00 to 3:00,g:1:00 to 2:00" } };
		for (String[] key : expected) {
			sortBy(key[0], false);
			assertEquals(key[0], key[2], sections(query("title in (" + key[1] + ")"), false));
			sortBy(key[0], true);
			assertEquals(key[0] + " reversed", key[3], sections(query("title in (" + key[1] + ")"), false));
		}
	}

	@Test
	public void sortKeysAreKeptPerViewWithTheFirstAsDefault() {
		// Due Date is stored first and Priority second, both for Main, so Main ends up with
		// Priority as its first key.
		sortBy("Due Date", false);
		sortBy("Priority", false);
		assertEquals("Priority", manager.getSortSettings().getSortName(0));
		// No second key was stored, so the second slot reads Auto.
		assertEquals("Auto", manager.getSortSettings().getSortName(1));
		// a view never sorted falls back to the first key ever stored
		manager.setFolder(new ContextFilter());
		assertEquals("Due Date", manager.getSortSettings().getSortName(0));
	}

	@Test
	public void indentedSubtasksSitUnderTheirParents() {
		// The test turns on preference_pro together with the Indented subtask setting before
		// sorting, and then confirms that the store reports indented.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("preference_pro", 1).commit();
		context.getSharedPreferences("show_preference", Context.MODE_PRIVATE).edit()
				.putString("preference_show_subtasks", "Indented").commit();
		sortBy("Due Date", false);
		assertEquals(true, manager.getStore().isIndented());

		// as the task list rebuilds its cursor for the indented display
		Cursor c = query("completed=0 and title in ('a','a1','b','c')");
		// Rows are read in query order into TaskWrappers. The builder's cursor then places the
		// subtask a1 directly under its parent a.
		IndentedCursorBuilder builder = new IndentedCursorBuilder();
		while (c.moveToNext()) {
			TaskWrapper task = new TaskWrapper();
			task.readFromCursor(c);
			builder.addTask(task);
		}
		c.close();
		assertEquals("a:Due Today,a1:Due Today,b:Due Tomorrow,c:No Due Date",
				sections(builder.getCursor(), manager.getStore().isIndented()));
	}
}
