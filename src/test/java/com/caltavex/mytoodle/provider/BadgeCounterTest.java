/*
 * Checks that the count in each filter's drop-down badge equals the number of tasks the list shows
 * once that filter is chosen. setUp loads the shared fixture and one saved search. The test then
 * walks every view-by in a FilterList and builds its filter adapter. For each filter it reads the
 * badge, selects that filter on a ListSortManager and compares the badge with the titles the list
 * yields.
 */
package com.caltavex.mytoodle.provider;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.caltavex.mytoodle.DataFixture;
import com.caltavex.mytoodle.ListItem;
import com.caltavex.mytoodle.ListSortManager;
import com.caltavex.mytoodle.R;
import com.caltavex.mytoodle.filter.FilterItem;
import com.caltavex.mytoodle.filter.FilterList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BadgeCounterTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		DataFixture.resetBadgeCounter();
		DataFixture.insertAll();
		// Saved search 71 holds one rule, priority is 3, so the saved-search view-by has a filter
		// of its own to count.
		DataFixture.savedSearch(71, "All", "{\"root\":{\"0\":{\"field\":\"priority\",\"type\":\"is\",\"value\":\"3\"}}}");
	}

	/** The badge of each filter of a view-by's spinner, as its drop-down shows it: "shown/all". */
	private String badge(ArrayAdapter<? extends ListItem> filters, int position) {
		// The drop-down row is inflated into a throwaway FrameLayout parent, and only its badge
		// TextView is read.
		TextView badge = (TextView) filters.getDropDownView(position, null, new FrameLayout(context)).findViewById(R.id.badge);
		return badge.getText().toString();
	}

	@Test
	public void badgeCountsMatchTheList() {
		FilterList viewBys = new FilterList(context, android.R.layout.simple_list_item_1, null);
		ListSortManager list = new ListSortManager(context);
		int checked = 0;
		for (int v = 0; v < viewBys.getCount(); v++) {
			FilterItem viewBy = viewBys.getItem(v);
			ArrayAdapter<? extends ListItem> filters = viewBy.createAdapter(context, android.R.layout.simple_list_item_1, true);
			for (int i = 0; i < filters.getCount(); i++, checked++) {
				// Only the part before the slash, the shown count, is compared here; the totals
				// after the slash are checked at the end.
				String shown = badge(filters, i).split("/")[0];
				// The same FilterItem is reused for every filter: its id is switched to the
				// filter's item id, then it is set on the manager again.
				viewBy.setId(filters.getItemId(i));
				list.setFolder(viewBy);
				String titles = DataFixture.listTitles(list, true);
				// An empty title string means zero tasks, because splitting "" on commas still
				// gives one element.
				assertEquals(viewBy + ": " + filters.getItem(i) + " " + titles, titles.isEmpty() ? 0 : titles.split(",").length,
						Integer.parseInt(shown));
			}
		}
		// Across all view-bys this fixture yields 54 filters, so adding a view-by or a fixture
		// folder changes this number.
		assertEquals(54, checked);

		// the total counts open tasks whatever the show settings hide
		ArrayAdapter<? extends ListItem> contexts = new FilterList(context, 0, null).findByName("Context").createAdapter(context, 0, true);
		assertEquals("No Context", contexts.getItem(3).toString());
		// The No Context filter shows 1 of its 3 open tasks, and Main shows 3 of 6: the first
		// number follows the show settings, the total does not.
		assertEquals("1/3", badge(contexts, 3));
		assertEquals("3/6", badge(new FilterList(context, 0, null).findByName("Main").createAdapter(context, 0, true), 0));
	}
}
