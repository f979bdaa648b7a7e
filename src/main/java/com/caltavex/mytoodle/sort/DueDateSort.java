/*
 * Groups tasks into due-date buckets and builds the coloured due-date meta text for each row. The
 * constructor builds the buckets once from the current clock, in this order: past, today,
 * tomorrow, the stretch to day 8, sixty month buckets, and a no-date bucket. The whole list is
 * reversed when descending. compareRows places a row's due date, inherited when indented, against
 * a bucket through DateRange.compareToTimestamp. The static helpers format due dates and modifier
 * codes; ImportanceSort also calls boldText.
 */
package com.caltavex.mytoodle.sort;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.caltavex.mytoodle.CursorSectionIndexer;
import com.caltavex.mytoodle.DateRange;
import com.caltavex.mytoodle.DateUtils;
import com.caltavex.mytoodle.R;
import com.caltavex.mytoodle.SpanInfo;
import com.caltavex.mytoodle.provider.TaskWrapper;
import com.caltavex.mytoodle.util.IconFont;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class DueDateSort extends CursorSectionIndexer<DateRange> implements SortOption {
	private static DateFormat shortDateFormat = new SimpleDateFormat("MMM dd");
	private static DateFormat longDateFormat = new SimpleDateFormat("MMM dd, yyyy");
	private DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
	/**
	 * This is the same array passed to setSections, kept so getLabel can index bucket names by
	 * section position.
	 */
	private DateRange[] ranges;

	private boolean asc;

	public DueDateSort(final boolean asc) {
		setSections(ranges = buildRanges(asc));
		this.asc = asc;
	}

	/**
	 * Boundaries are epoch seconds taken from the clock at construction, so an instance keeps the
	 * day edges of the moment it was built.
	 */
	private static DateRange[] buildRanges(final boolean asc) {
		ArrayList<DateRange> ranges = new ArrayList<DateRange>();
		Long start = 0L;
		Long end = DateUtils.getCalendarAfterDays(0).getTimeInMillis() / 1000L;
		// Each range starts where the previous one ended, so the dated buckets join without gaps
		// from 0 up to the end of the last month bucket.
		ranges.add(new DateRange("Due in the past", start, end));
		start = end;
		end = DateUtils.getCalendarAfterDays(1).getTimeInMillis() / 1000L;
		ranges.add(new DateRange("Due Today", start, end));
		start = end;
		end = DateUtils.getCalendarAfterDays(2).getTimeInMillis() / 1000L;
		ranges.add(new DateRange("Due Tomorrow", start, end));
		start = end;
		end = DateUtils.getCalendarAfterDays(8).getTimeInMillis() / 1000L;
		ranges.add(new DateRange("Due in the next 7 days", start, end));
		start = end;

		// Add a new month range for each of the next 60 months
		DateFormat df = new SimpleDateFormat("MMM-yyyy");
		// The first month bucket starts where the day-8 bucket ends, usually partway through a
		// month, and runs to the 1st of the next month; each later bucket covers one whole month.
		// For example, if start falls on the 20th, the first bucket ends on the 1st of the
		// following month and is labelled with the start's month.
		for (int i = 0; i < 60; i++) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(start * 1000L);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			// Snapping to day 1 at midnight before adding a month makes end the first instant of
			// the next month, whatever day start fell on.
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.add(Calendar.MONTH, 1);
			end = cal.getTimeInMillis() / 1000L;
			ranges.add(new DateRange("Due in " + df.format(new Date(start * 1000L)), start, end));
			start = end;
		}
		// The no-date bucket has start and end both 0. It is appended last, so it is the final
		// section ascending and the first after the reverse.
		ranges.add(new DateRange("No Due Date", 0L, 0L));
		if (!asc)
			Collections.reverse(ranges);
		return ranges.toArray(new DateRange[0]);
	}

	@Override
	protected int compareRows(final Cursor cursor, final int col, final DateRange value, final boolean indented) {
		// The row's seconds go through secondsToUtcMillis and are divided back to seconds, so the
		// compared value is in the same unit as the range boundaries.
		Long inherit = SortSql.getInheritedLong(cursor, col, indented);
		inherit = DateUtils.secondsToUtcMillis(inherit);
		inherit /= 1000L;

		int res = value.compareToTimestamp(inherit);
		if (!this.asc)
			res = -res;
		return res;
	}

	public String getLabel(int position) {
		return ranges[position].getName();
	}

	@Override
	public String getSectionColumn() {
		return "duedate";
	}

	/**
	 * The text is the modifier symbol followed by describeDue; for example, modifier 1 on a date
	 * due today gives "=Today". Due days before yesterday, yesterday and today are bolded, each
	 * with its own colour. Tomorrow and later are only coloured. A due date of 0 replaces the text
	 * with "no date". Each result gets the Due-Date glyph as its key.
	 */
	public SpanInfo getMeta(final Context cxt, final TaskWrapper task, final Boolean completed) {
		SpanInfo info = new SpanInfo();

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(DateUtils.secondsToUtcMillis(task.getTask().duedate));
		DateUtils.clearTime(cal);

		info.visibility = 0;
		info.text = operatorSymbol(task.getTask().duedatemod) + describeDue(DateUtils.secondsToUtcMillis(task.getTask().duedate));

		if (task.getTask().duedate != 0) {
			// cal holds the due date after DateUtils.clearTime. The branches test it against ever
			// later boundaries (-1, 0, 1 and 2 days), so the first match wins.
			if (cal.before(DateUtils.getCalendarAfterDays(-1))) {
				info.text = boldText(info.text.toString());
				info.color = cxt.getResources().getColor(R.color.meta_duedate_overdue);
			} else if (cal.before(DateUtils.getCalendarAfterDays(0))) {
				info.text = boldText(info.text.toString());
				info.color = cxt.getResources().getColor(R.color.meta_duedate_yesterday);
			} else if (cal.before(DateUtils.getCalendarAfterDays(1))) {
				info.text = boldText(info.text.toString());
				info.color = cxt.getResources().getColor(R.color.meta_duedate_today);
			} else if (cal.before(DateUtils.getCalendarAfterDays(2))) {
				info.color = cxt.getResources().getColor(R.color.meta_duedate_tomorrow);
			} else {
				info.color = cxt.getResources().getColor(R.color.meta_duedate_aftertomorrow);
			}
		} else {
			info.text = "no date";
			info.color = cxt.getResources().getColor(R.color.meta_no_value_color);
		}
		info.key = IconFont.getGlyphByAlias("Due-Date");
		return info;
	}

	/**
	 * due is in milliseconds, and 0 means no date. One millisecond is subtracted so that a due
	 * time exactly on a day boundary counts in the earlier day, since the after/before tests are
	 * strict. Dates outside yesterday to tomorrow use "MMM dd" within the current year and "MMM
	 * dd, yyyy" otherwise.
	 */
	public static String describeDue(final long due) {
		Calendar now = Calendar.getInstance();
		Calendar date = Calendar.getInstance();
		if (due == 0)
			return "No date";
		date.setTimeInMillis(due - 1);

		if (date.after(DateUtils.getCalendarAfterDays(-1)) && date.before(DateUtils.getCalendarAfterDays(0)))
			return "Yesterday";
		else if (date.after(DateUtils.getCalendarAfterDays(0)) && date.before(DateUtils.getCalendarAfterDays(1)))
			return "Today";
		else if (date.after(DateUtils.getCalendarAfterDays(1)) && date.before(DateUtils.getCalendarAfterDays(2)))
			return "Tomorrow";
		else {
			if (now.get(Calendar.YEAR) == date.get(Calendar.YEAR))
				return shortDateFormat.format(date.getTimeInMillis());
			else
				return longDateFormat.format(date.getTimeInMillis());
		}
	}

	/**
	 * Maps a due-date modifier code to a word prefix: 0 gives "by ", 1 "on = ", 2 "after > ", 3
	 * "opt. ? ". Any other code falls back to "by ".
	 */
	public static String operatorPrefix(int operator) {
		switch (operator) {
		case 0:
			return "by ";
		case 1:
			return "on = ";
		case 2:
			return "after > ";
		case 3:
			return "opt. ? ";
		default:
			return "by ";
		}
	}

	/**
	 * Short form of the same codes, used as the prefix of getMeta's text: empty for 0 and unknown
	 * codes, and "=", ">" or "?" for 1 to 3.
	 */
	public static String operatorSymbol(int operator) {
		switch (operator) {
		case 0:
			return "";
		case 1:
			return "=";
		case 2:
			return ">";
		case 3:
			return "?";
		default:
			return "";
		}
	}

	/**
	 * The span runs from 0 to the full length, so every character is bold.
	 */
	public static SpannableString boldText(final String text) {
		SpannableString spannable = new SpannableString(text);
		spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(), 0);
		return spannable;
	}
}
