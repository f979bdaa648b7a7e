/*
 * Alphabetical sort option with a single empty-named section. compareRows returns 0 for every row,
 * so all rows land in that one section. Its section column is "title", and getMeta returns a
 * SpanInfo whose visibility is 4 and which sets no text.
 */
package com.caltavex.mytoodle.sort;

import android.content.Context;
import android.database.Cursor;

import com.caltavex.mytoodle.CursorSectionIndexer;
import com.caltavex.mytoodle.SpanInfo;
import com.caltavex.mytoodle.provider.TaskWrapper;

public class AlphabeticalSort extends CursorSectionIndexer<String> implements SortOption {
	public AlphabeticalSort() {
		setSections(new String[] { "" });
	}

	public String getLabel(int position) {
		return "Alphabetical";
	}

	public SpanInfo getMeta(final Context cxt, final TaskWrapper task, final Boolean completed) {
		SpanInfo info = new SpanInfo();
		info.visibility = 4;
		return info;
	}

	@Override
	protected int compareRows(final Cursor cursor, final int col, final String value, final boolean indented) {
		return 0;
	}

	@Override
	public String getSectionColumn() {
		return "title";
	}
}
