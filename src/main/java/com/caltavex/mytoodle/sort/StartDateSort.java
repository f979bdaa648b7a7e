/*
 * Reuses DueDateSort's sections, ranges and comparison, changing only the column it reads, the
 * word in each label, and the row's meta text.
 */
package com.caltavex.mytoodle.sort;

import android.content.Context;

import com.caltavex.mytoodle.DateUtils;
import com.caltavex.mytoodle.R;
import com.caltavex.mytoodle.SpanInfo;
import com.caltavex.mytoodle.provider.TaskWrapper;
import com.caltavex.mytoodle.util.IconFont;

/**
 * The due-date sections and their ranges applied to the start date.
 */
public class StartDateSort extends DueDateSort {

	public StartDateSort(final boolean asc) {
		super(asc);
	}

	@Override
	public String getLabel(int position) {
		// String.replace changes every occurrence of Due in the inherited label, not just the
		// first.
		return super.getLabel(position).replace("Due", "Start");
	}

	@Override
	public String getSectionColumn() {
		return "startdate";
	}

	@Override
	public SpanInfo getMeta(final Context cxt, final TaskWrapper task, final Boolean completed) {
		SpanInfo info = new SpanInfo();
		long start = task.getTask().startdate;
		info.visibility = 0;
		// startdate is stored in seconds and converted to UTC millis for display. A value of zero
		// means no date and is shown as text instead of being converted.
		info.text = start == 0 ? "no date" : describeDue(DateUtils.secondsToUtcMillis(start));
		info.color = cxt.getResources().getColor(start == 0 ? R.color.meta_no_value_color : R.color.meta_default_color);
		info.key = IconFont.getGlyphByAlias("Start Date");
		return info;
	}
}
