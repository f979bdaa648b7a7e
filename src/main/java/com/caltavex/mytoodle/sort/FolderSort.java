/*
 * Groups tasks by folder order number. The constructor builds a FolderSpinnerAdapter with the
 * no-folder entry last, adding the reverse flag when descending, and takes each entry's order as a
 * section. getLabel reads the folder name from the same adapter by position, so labels line up
 * with sections. compareRows checks the row's folder_ord, inherited when indented, against one
 * section's order. The sign is flipped for descending order.
 */
package com.caltavex.mytoodle.sort;

import android.content.Context;
import android.database.Cursor;

import com.caltavex.mytoodle.CursorSectionIndexer;
import com.caltavex.mytoodle.ListItem;
import com.caltavex.mytoodle.NamedItem;
import com.caltavex.mytoodle.SpanInfo;
import com.caltavex.mytoodle.adapter.FolderSpinnerAdapter;
import com.caltavex.mytoodle.provider.TaskWrapper;

import java.util.ArrayList;
import java.util.List;

public class FolderSort extends CursorSectionIndexer<Integer> implements SortOption {
	private FolderSpinnerAdapter folders;
	private boolean asc;

	public FolderSort(final Context cxt, final boolean asc) {
		int flags = FolderSpinnerAdapter.showNoFolderLast;
		if (!asc)
			flags |= FolderSpinnerAdapter.reverse;
		folders = new FolderSpinnerAdapter(cxt, 0, flags, null);

		int numItems = folders.getCount();
		List<Integer> sections = new ArrayList<Integer>();
		for (int i = 0; i < numItems; i++)
			sections.add(((ListItem) folders.getItem(i)).order);

		setSections(sections.toArray(new Integer[0]));
		this.asc = asc;
	}

	public String getLabel(int position) {
		return ((NamedItem) folders.getItem(position)).name;
	}

	public SpanInfo getMeta(final Context cxt, final TaskWrapper task, final Boolean completed) {
		SpanInfo info = new SpanInfo();
		info.visibility = 4;
		return info;
	}

	@Override
	public String getSectionColumn() {
		return "folder_ord";
	}

	@Override
	protected int compareRows(final Cursor cursor, final int col, final Integer value, final boolean indented) {
		Integer inherit = SortSql.getInheritedInt(cursor, col, indented);
		int res;
		// Order 0 is the no-folder section. A row with order 0 matches it, and any other row gives
		// 1 against it. A row with order 0 gives -1 against other sections. Otherwise, row order 3
		// against section 5 gives -(3 compareTo 5), which is 1.
		if (value == 0)
			res = (inherit == 0) ? 0 : 1;
		else if (inherit == 0)
			res = -1;
		else
			res = -inherit.compareTo(value);

		if (!this.asc)
			res = -res;
		return res;
	}
}
