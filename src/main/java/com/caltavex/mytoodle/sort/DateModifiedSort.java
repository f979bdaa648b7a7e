/*
 * Date-modified sort option with one empty section that every row matches, because compareRows
 * always returns 0. The section column is "modified". getMeta shows each task's modified date in
 * the pattern MMM dd, yyyy, using the default meta colour.
 */
package com.caltavex.mytoodle.sort;

import android.content.Context;
import android.database.Cursor;

import com.caltavex.mytoodle.CursorSectionIndexer;
import com.caltavex.mytoodle.R;
import com.caltavex.mytoodle.SpanInfo;
import com.caltavex.mytoodle.provider.TaskWrapper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateModifiedSort extends CursorSectionIndexer<String> implements SortOption {
	private DateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");

	public DateModifiedSort() {
		setSections(new String[] { "" });
	}

	public String getLabel(int position) {
		return "Date Modified";
	}

	public SpanInfo getMeta(final Context cxt, final TaskWrapper task, final Boolean completed) {
		SpanInfo info = new SpanInfo();
		// modified is scaled by 1000 to build the Date, so the field is read as epoch seconds. The
		// 1000L literal makes the multiplication long arithmetic.
		info.text = dateFormat.format(new Date(task.getTask().modified * 1000L));
		// Whenever text is set, visibility is 0 and color carries the meta colour; sorts that
		// show no meta text use visibility 4.
		info.visibility = 0;
		info.color = cxt.getResources().getColor(R.color.meta_default_color);
		return info;
	}

	@Override
	protected int compareRows(final Cursor cursor, final int col, final String value, final boolean indented) {
		return 0;
	}

	@Override
	public String getSectionColumn() {
		return "modified";
	}
}
