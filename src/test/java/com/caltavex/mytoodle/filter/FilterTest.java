/*
 * Checks the database selections that the view-by filters and saved searches build against
 * DataFixture's tasks. select sets a filter's id, has describeFilter add its clause and arguments
 * to localdeleted=0, and runs the result through the provider, returning the matching titles
 * sorted by title. Saved searches are stored by the fixture as JSON with All or Any matching, and
 * describeFilter reads preferences such as the date format and pro from the default preferences.
 * The last test goes through ListSortManager instead, with per-view show settings kept in the
 * show_preference file.
 */
package com.caltavex.mytoodle.filter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.caltavex.mytoodle.DataFixture;
import com.caltavex.mytoodle.DateUtils;
import com.caltavex.mytoodle.ListSortManager;
import com.caltavex.mytoodle.provider.TasksContract;
import com.caltavex.mytoodle.toodledo.model.Task;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The default preferences, passed to describeFilter so that tests can change the date format
	 * or pro and see the effect.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

	@Before
	public void setUp() {
		DataFixture.insertAll();
	}

	/** The tasks a view-by with the given filter id selects, by title. */
	private String select(FilterItem viewBy, long id) {
		viewBy.setId(id);
		ArrayList<String> args = new ArrayList<String>();
		String selection = viewBy.describeFilter("localdeleted=0", args, prefs, false);
		return DataFixture.titles(TasksContract.contentUri, selection, args, "title");
	}

	@Test
	public void eachViewByFilterSelectsItsTasks() {
		FilterList viewBys = new FilterList(context, android.R.layout.simple_list_item_1, null);
		// Each row holds the view-by name, the filter id and the titles expected. Tag ids are the
		// tag's hashCode, and values such as -1, -2 and 0 are filter values too; for example
		// Context -1 and Priority -2 select all seven tasks.
		Object[][] expected = {
				{ "Main", 1, "a" }, { "Main", 2, "a,b" }, { "Main", 3, "a,d" }, { "Main", 4, "d" }, { "Main", 5, "b,d" },
				{ "Context", 21, "a,e" }, { "Context", -1, "a,a1,b,c,d,e,f" },
				{ "Due-Date", 1, "b" }, { "Due-Date", 3, "a" }, { "Due-Date", 0, "a1,c,d,e,f" },
				{ "Tag", "home".hashCode(), "a,f" }, { "Tag", 0, "a1,c,d,e" },
				{ "Location", 41, "a" }, { "Folder", 11, "b,d" }, { "Goal", 31, "a" },
				{ "Priority", -1, "c" }, { "Priority", -2, "a,a1,b,c,d,e,f" }, { "Status", 5, "e" } };
		// FilterList holds ten view-bys, more than the seven the drawer lists.
		assertEquals(10, viewBys.getCount());
		for (Object[] row : expected) {
			FilterItem viewBy = viewBys.findByName((String) row[0]);
			// The message names the view-by and the id, so a failing row identifies itself.
			assertEquals(row[0] + " " + row[1], row[2], select(viewBy, ((Number) row[1]).longValue()));
		}
	}

	/**
	 * A task with the given due day and a length in minutes, added on top of the fixture's tasks.
	 */
	private void report(String title, long due, int length) {
		Task t = DataFixture.task(title);
		t.duedate = due;
		t.length = length;
		DataFixture.insert(t);
	}

	@Test
	public void savedSearchesMatchTextDatesAndNumbers() {
		Calendar wednesday = DateUtils.getCalendarAfterDays(1);
		// Starts the day after today, so the result is the next Wednesday that is strictly after
		// today, and today is never used even when it is a Wednesday.
		while (wednesday.get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY)
			wednesday.add(Calendar.DAY_OF_YEAR, 1);
		Calendar fixed = DateUtils.getCalendarAfterDays(0);
		// The fixed day's month and day are both at most 12, so the same day can be written month
		// first (search 71) or day first (search 73).
		fixed.set(2027, Calendar.MARCH, 5);
		report("report today", DataFixture.day(0), 90);
		report("report wed", DateUtils.toNoonEpochSeconds(wednesday.getTimeInMillis()), 90);
		report("report fixed", DateUtils.toNoonEpochSeconds(fixed.getTimeInMillis()), 90);
		report("report later", DataFixture.day(20), 90);
		report("report short", DataFixture.day(0), 30);
		report("memo today", DataFixture.day(0), 90);
		// Two root fields (the title contains report, the length is over one hour) and a due group
		// with three dates; %s is filled in with the fixed day.
		String json = "{\"root\":{\"0\":{\"field\":\"title\",\"type\":\"contains\",\"value\":\"report\"},"
				+ "\"1\":{\"field\":\"length\",\"type\":\"is more than\",\"value\":\"1 hours\"}},"
				+ "\"due\":{\"0\":{\"field\":\"duedate\",\"type\":\"is\",\"value\":\"today\"},"
				+ "\"1\":{\"field\":\"duedate\",\"type\":\"is\",\"value\":\"next Wednesday\"},"
				+ "\"2\":{\"field\":\"duedate\",\"type\":\"is\",\"value\":\"%s\"}}}";
		DataFixture.savedSearch(71, "All", String.format(json, "3/5/2027"));
		DataFixture.savedSearch(72, "Any", String.format(json, "3/5/2027"));
		DataFixture.savedSearch(73, "All", String.format(json, "5/3/2027"));
		DataFixture.savedSearch(74, "All", "{\"root\":{\"0\":{\"field\":\"added\",\"type\":\"was in the last\",\"value\":\"week\"}}}");

		// Worked through search 71: 90 minutes is over one hour, so the today, Wednesday and fixed
		// reports pass; report later fails the due group and report short fails the length.
		FilterItem search = new SavedSearchFilter(context);
		// "All": each root field and each group must hold; the fields of a group are alternatives
		assertEquals("report fixed,report today,report wed", select(search, 71));
		// "Any": the other way round
		assertEquals("c,memo today,report fixed,report later,report short,report today,report wed", select(search, 72));
		// day/month/year dates when the account says so
		assertEquals("report today,report wed", select(search, 73));
		// Format "2" makes the day-first text in search 73 read as the fixed day, so report fixed
		// joins.
		prefs.edit().putString("preference_date_format", "2").commit();
		assertEquals("report fixed,report today,report wed", select(search, 73));
		// a number that does not parse matches nothing
		assertEquals("", select(search, 74));
	}

	@Test
	public void savedSearchesMatchRecentTimesAndLengthsWithoutUnit() {
		Task t = DataFixture.task("just now");
		// duetime is stored in local epoch seconds: one task due a minute ago and one two hours
		// ago.
		t.duetime = DateUtils.toLocalEpochSeconds(System.currentTimeMillis() - 60000);
		DataFixture.insert(t);
		t = DataFixture.task("earlier");
		t.duetime = DateUtils.toLocalEpochSeconds(System.currentTimeMillis() - 2 * 3600000);
		DataFixture.insert(t);
		DataFixture.savedSearch(75, "All", "{\"root\":{\"0\":{\"field\":\"duetime\",\"type\":\"was in the last\",\"value\":\"60\"}}}");
		DataFixture.savedSearch(76, "All", "{\"root\":{\"0\":{\"field\":\"length\",\"type\":\"is\",\"value\":\"30\"}}}");

		FilterItem search = new SavedSearchFilter(context);
		// A value with no unit is read as minutes here: the last 60 minutes take the
		// one-minute-old task and leave the two-hour-old one.
		assertEquals("just now", select(search, 75));
		// A length of 30 with no unit matches only the fixture's a.
		assertEquals("a", select(search, 76));
	}

	@Test
	public void showSettingsNarrowTheList() {
		ListSortManager list = new ListSortManager(context);
		// Main view; the show keys below end in __Main for that view.
		list.setFolder(new MainFilter());
		// completed, negative priority, deferred and future tasks are hidden by default
		assertEquals("a,a1,b", DataFixture.listTitles(list, true));

		SharedPreferences show = context.getSharedPreferences("show_preference", Context.MODE_PRIVATE);
		show.edit().putString("preference_show_recently_completed_tasks_v2__Main", "Show All")
				.putBoolean("preference_show_negative_priority_tasks__Main", true)
				.putBoolean("preference_show_deferred_tasks__Main", true)
				.putBoolean("preference_show_future_tasks__Main", true).commit();
		// With every show key on for Main, all seven fixture tasks return.
		assertEquals("a,a1,b,c,d,e,f", DataFixture.listTitles(list, true));

		// subtasks can be hidden only with pro
		show.edit().putString("preference_show_subtasks__Main", "Hidden").commit();
		// Without pro the Hidden setting for subtasks changes nothing and a1 stays.
		assertEquals("a,a1,b,c,d,e,f", DataFixture.listTitles(list, true));
		prefs.edit().putInt("preference_pro", 1).commit();
		show.edit().putString("preference_show_subtasks__Main", "Hidden").commit();
		// setFolder is called again after pro is set; with that, the subtask a1 drops out.
		list.setFolder(new MainFilter());
		assertEquals("a,b,c,d,e,f", DataFixture.listTitles(list, true));
	}
}
