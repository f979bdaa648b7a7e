/*
 * Drives the Show and Sort preference screens as the list menu opens them for the Main view, then
 * reads the resulting order and contents through a ListSortManager bound to a MainFilter. Each
 * test seeds tasks with DataFixture, changes controls on a screen and leaves it before reading
 * titles back, because the choices are checked only once the screen has been paused or destroyed.
 * Context and tag rows arrive from a loader rather than at create time, so the rows helper polls
 * for them. The box helper then finds a row's check box by its label.
 */
package com.caltavex.mytoodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.caltavex.mytoodle.filter.MainFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Show and Sort as the list menu opens them for the Main view; the list is read through its own loader. */
@RunWith(RobolectricTestRunner.class)
public class ShowSortTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Built fresh for each test after the fixture is inserted. listTitles reads through it, so it
	 * sees whatever the screens stored in the default shared preferences.
	 */
	private ListSortManager list;

	@Before
	public void setUp() {
		DataFixture.insertAll();
		list = new ListSortManager(app);
		list.setFolder(new MainFilter());
	}

	/**
	 * setup runs the activity through to resume, so the views exist before a test taps them. Both
	 * screens receive "Main" as the viewby extra.
	 */
	private <T extends BaseToolbarActivity> ActivityController<T> open(Class<T> screen) {
		return Robolectric.buildActivity(screen, new Intent().putExtra("viewby", "Main")).setup();
	}

	/** The context or tag rows, once their loader has filled them in. */
	private LinearLayout rows(ShowPreferenceActivity show, int list) throws InterruptedException {
		// Polls up to 500 times, 20 ms apart (about 10 seconds), idling between sleeps so loader
		// results get delivered. The layout is returned even if still empty, so a timeout shows up
		// as the AssertionError from box.
		LinearLayout rows = (LinearLayout) show.findViewById(list);
		for (int i = 0; i < 500 && rows.getChildCount() == 0; i++) {
			Thread.sleep(20);
			SettingsTest.idle();
		}
		return rows;
	}

	private CheckBox box(LinearLayout rows, String name) {
		// Context rows and tag rows keep their label under different ids, so the label view is
		// picked by which list the rows belong to. The first row whose label matches wins.
		for (int i = 0; i < rows.getChildCount(); i++)
			if (name.equals(((TextView) rows.getChildAt(i).findViewById(rows.getId() == R.id.list_tag ? R.id.tag : R.id.context)).getText().toString()))
				return (CheckBox) rows.getChildAt(i).findViewById(R.id.checkbox);
		// No row carried the name, so the test fails with the name as its message.
		throw new AssertionError(name);
	}

	@Test
	public void showOptionsChangeWhichTasksTheListShows() throws InterruptedException {
		// Turning on the context and tag fields is what gives the screen context and tag lists to
		// fill. commit stores the values synchronously, before the screen opens.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preference_fields_used_context", true)
				.putBoolean("preference_fields_used_tag", true).commit();
		// Before any choice is made, only a, a1 and b are listed.
		assertEquals("a,a1,b", DataFixture.listTitles(list, true));
		ActivityController<ShowPreferenceActivity> show = open(ShowPreferenceActivity.class);
		LinearLayout rows = rows(show.get(), R.id.list_context);
		for (int id : new int[] { R.id.negative_priority, R.id.deferred, R.id.showall })
			show.get().findViewById(id).performClick();
		box(rows, "Home").performClick();
		box(rows, "No Context").performClick();
		// The screen is fully torn down before the list is read, so whatever leaving stores is in
		// place.
		show.pause().stop().destroy();
		// completed (d), negative priority (c) and deferred (e) now show; Work's b does not
		assertEquals("a,a1,c,d,e", DataFixture.listTitles(list, true));

		// opening the screen again shows the saved choices, so leaving it keeps them
		show = open(ShowPreferenceActivity.class);
		rows = rows(show.get(), R.id.list_context);
		assertTrue(((CheckBox) show.get().findViewById(R.id.negative_priority)).isChecked());
		assertTrue(box(rows, "Home").isChecked());
		show.get().findViewById(R.id.context_none).performClick();
		LinearLayout tags = rows(show.get(), R.id.list_tag);
		box(tags, "car").performClick();
		box(tags, "No Tag").performClick();
		// After a pause alone, the list still equals the first run's result, despite the
		// context_none and tag toggles made on this visit.
		show.pause();
		assertEquals("a,a1,c,d,e", DataFixture.listTitles(list, true));
	}

	@Test
	public void sortOptionsChangeTheListOrder() {
		ActivityController<SortPreferenceActivity> sort = open(SortPreferenceActivity.class);
		Spinner first = (Spinner) sort.get().findViewById(R.id.first);
		@SuppressWarnings("unchecked")
		ArrayAdapter<String> keys = (ArrayAdapter<String>) first.getAdapter();
		// a field not in use is not offered
		assertEquals(-1, keys.getPosition("Goal"));
		// Importance is the first sort key selected when the screen opens, giving the order a, b,
		// a1.
		assertEquals("Importance", first.getSelectedItem());
		assertEquals("a,b,a1", DataFixture.listTitles(list, false));
		first.setSelection(keys.getPosition("Alphabetical"));
		// Alphabetical, reversed, gives b, a1, a; the pause alone is enough for the new order to
		// reach the list.
		sort.get().findViewById(R.id.first_reverse).performClick();
		sort.pause();
		assertEquals("b,a1,a", DataFixture.listTitles(list, false));
	}

	@Test
	public void contextAndTagRowsAreShownOnceOnReturnAndKeptWhenLeftBeforeLoading() throws InterruptedException {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preference_fields_used_context", true)
				.putBoolean("preference_fields_used_tag", true).commit();
		ActivityController<ShowPreferenceActivity> show = open(ShowPreferenceActivity.class);
		LinearLayout contexts = rows(show.get(), R.id.list_context), tags = rows(show.get(), R.id.list_tag);
		// Row count before leaving. After returning, it must be the same, so rows delivered again
		// replace the old ones instead of adding to them.
		int shown = contexts.getChildCount() + tags.getChildCount();
		View context0 = contexts.getChildAt(0), tag0 = tags.getChildAt(0);
		// back on the screen, both loaders deliver again
		show.pause().stop().restart().start().resume();
		// Keeps waiting while either list still shows its old first view and the total is
		// unchanged, at most 500 × 20 ms. A changed count ends the wait early so the assertion
		// reports it.
		for (int i = 0; i < 500 && (contexts.getChildAt(0) == context0 || tags.getChildAt(0) == tag0)
				&& contexts.getChildCount() + tags.getChildCount() == shown; i++) {
			Thread.sleep(20);
			SettingsTest.idle();
		}
		assertEquals(shown, contexts.getChildCount() + tags.getChildCount());
		// Checking the Work context and the work tag leaves only b listed.
		box(contexts, "Work").performClick();
		box(tags, "work").performClick();
		show.pause().stop().destroy();
		assertEquals("b", DataFixture.listTitles(list, true));

		// left again before the rows are loaded: the stored choices stay
		show = Robolectric.buildActivity(ShowPreferenceActivity.class, new Intent().putExtra("viewby", "Main")).create().start().resume();
		show.pause();
		assertEquals("b", DataFixture.listTitles(list, true));
	}
}
