/*
 * Groups tasks by context name. The constructor builds a ContextSpinnerAdapter with the no-context
 * entry last, adding the reverse flag when descending, and takes each entry's name as a section in
 * adapter order. getLabel reads names back from the same adapter by position, so labels and
 * sections stay aligned. compareRows checks a row's context against one section name; when
 * indented, the value is read through SortSql. The sign is flipped for descending order.
 */
package com.caltavex.mytoodle.sort;

import android.content.Context;
import android.database.Cursor;

import com.caltavex.mytoodle.CursorSectionIndexer;
import com.caltavex.mytoodle.ListItem;
import com.caltavex.mytoodle.NamedItem;
import com.caltavex.mytoodle.SpanInfo;
import com.caltavex.mytoodle.adapter.ContextSpinnerAdapter;
import com.caltavex.mytoodle.provider.TaskWrapper;

import java.util.ArrayList;
import java.util.List;

public class ContextSort extends CursorSectionIndexer<String> implements SortOption {
	private ContextSpinnerAdapter adapter;
	private boolean asc;

	public ContextSort(final Context cxt, final boolean asc) {
		int flags = ContextSpinnerAdapter.showNoneLast;
		if (!asc)
			flags |= ContextSpinnerAdapter.reverse;
		adapter = new ContextSpinnerAdapter(cxt, 0, flags, null);
		int numItems = adapter.getCount();
		List<String> sections = new ArrayList<String>();
		for (int i = 0; i < numItems; i++)
			sections.add(((ListItem) adapter.getItem(i)).name);

		setSections(sections.toArray(new String[0]));
		this.asc = asc;
	}

	public String getLabel(int position) {
		return ((NamedItem) adapter.getItem(position)).name;
	}

	public SpanInfo getMeta(final Context cxt, final TaskWrapper task, final Boolean completed) {
		SpanInfo info = new SpanInfo();
		info.visibility = 4;
		return info;
	}

	@Override
	public String getSectionColumn() {
		return "context_name";
	}

	@Override
	protected int compareRows(final Cursor cursor, final int col, final String value, final boolean indented) {
		String inherit = SortSql.getInheritedString(cursor, col, indented);
		int res;
		// The "No Context" section matches a null context with 0 and gives 1 for any named
		// context. A null context against any named section gives -1. Otherwise the sign equals
		// value.compareTo(inherit): row "Home" against section "Work" gives
		// -("Home".compareTo("Work")), which is positive.
		if (value.equals("No Context"))
			res = (inherit == null) ? 0 : 1;
		else if (inherit == null)
			res = -1;
		else
			res = -inherit.compareTo(value);

		if (!this.asc)
			res = -res;
		return res;
	}
}
