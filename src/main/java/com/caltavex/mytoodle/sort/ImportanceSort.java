/*
 * Groups tasks by importance level and builds meta text that shows one notable fact about an open
 * task. Sections are the integers 12 down to 0, reversed to 0 up to 12 when descending. The levels
 * list keeps the same order, so getLabel can read a level by position. compareRows is a plain
 * numeric comparison of the row's importance, inherited when indented, negated when descending.
 */
package com.caltavex.mytoodle.sort;

import android.content.Context;
import android.database.Cursor;

import com.caltavex.mytoodle.CursorSectionIndexer;
import com.caltavex.mytoodle.DateUtils;
import com.caltavex.mytoodle.R;
import com.caltavex.mytoodle.SpanInfo;
import com.caltavex.mytoodle.provider.TaskWrapper;
import com.caltavex.mytoodle.util.IconFont;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class ImportanceSort extends CursorSectionIndexer<Integer> implements SortOption {
	private List<Integer> levels = new ArrayList<Integer>();
	private boolean asc;

	public ImportanceSort(boolean ascending) {
		for (int i = 12; i >= 0; i--)
			levels.add(i);
		if (!ascending)
			Collections.reverse(levels);
		setSections(levels.toArray(new Integer[0]));
		asc = ascending;
	}

	public String getLabel(int position) {
		return "Importance Level: " + String.valueOf(levels.get(position));
	}

	@Override
	protected int compareRows(final Cursor cursor, final int col, final Integer value, final boolean indented) {
		Integer inherit = SortSql.getInheritedInt(cursor, col, indented);
		// For example, row importance 7 against section 9 gives a negative result ascending and a
		// positive one descending.
		return (this.asc) ? inherit.compareTo(value) : -inherit.compareTo(value);
	}

	@Override
	public String getSectionColumn() {
		return "importance";
	}

	public SpanInfo getMeta(final Context cxt, final TaskWrapper task, final Boolean completed) {
		SpanInfo info = new SpanInfo();

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(DateUtils.secondsToUtcMillis(task.getTask().duedate));
		DateUtils.clearTime(cal);

		// When not null, the completed argument overrides the task's own completed field;
		// completed tasks get no text. Priority 3 wins first. Otherwise a due date less than two
		// weeks ahead is shown, and priority 2 appears only when no due text was chosen. For
		// example, a priority-2 task due tomorrow shows "Due Tomorrow", not "2 High Priority".
		if (completed != null ? !completed : task.getTask().completed == 0) {
			if (task.getTask().priority == 3) {
				info.text = DueDateSort.boldText("3 Top Priority");
				info.color = cxt.getResources().getColor(R.color.meta_importance_toppriority);
				info.key = IconFont.getGlyphByAlias("Priority");
			} else {
				if (task.getTask().duedate != 0) {
					// The boundaries get later at each step, so the first match wins. A due day
					// two weeks out or later leaves text null, and no glyph is set.
					if (cal.before(DateUtils.getCalendarAfterDays(0))) {
						info.text = DueDateSort.boldText("Overdue");
						info.color = cxt.getResources().getColor(R.color.meta_duedate_overdue);
					} else if (cal.before(DateUtils.getCalendarAfterDays(1))) {
						info.text = DueDateSort.boldText("Due Today");
						info.color = cxt.getResources().getColor(R.color.meta_duedate_today);
					} else if (cal.before(DateUtils.getCalendarAfterDays(2))) {
						info.text = "Due Tomorrow";
						info.color = cxt.getResources().getColor(R.color.meta_duedate_tomorrow);
					} else if (cal.before(DateUtils.getCalendarAfterWeeks(2))) {
						info.text = "Due in " + DateUtils.daysBetween(cal, DateUtils.getCalendarAfterDays(0)) + " Days";
						info.color = cxt.getResources().getColor(R.color.meta_duedate_aftertomorrow);
					}
					if (info.text != null) {
						info.key = IconFont.getGlyphByAlias("Due-Date");
					}
				}
				if (info.text == null) {
					if (task.getTask().priority == 2) {
						info.text = "2 High Priority";
						info.color = cxt.getResources().getColor(R.color.meta_importance_highpriority);
						info.key = IconFont.getGlyphByAlias("Priority");
					}
				}
			}
		}
		// Text stays null for completed tasks and for tasks with priority below 2 that have no
		// near due date; those get visibility 4.
		if (info.text == null)
			info.visibility = 4;
		else
			info.visibility = 0;
		return info;
	}
}
