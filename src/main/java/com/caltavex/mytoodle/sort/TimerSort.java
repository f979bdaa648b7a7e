/*
 * Builds 42 DueWindow sections once in the constructor and keeps them both in the base class and
 * in timerRanges for labels. Each row's timer_total is tested against a window through
 * DueWindow.compareDue, using bounds that step by 3600 per window. The result is negated when the
 * list is descending.
 */
package com.caltavex.mytoodle.sort;

import android.content.Context;
import android.database.Cursor;

import com.caltavex.mytoodle.CursorSectionIndexer;
import com.caltavex.mytoodle.DueWindow;
import com.caltavex.mytoodle.R;
import com.caltavex.mytoodle.SpanInfo;
import com.caltavex.mytoodle.provider.TaskWrapper;
import com.caltavex.mytoodle.toodledo.model.Timer;
import com.caltavex.mytoodle.util.IconFont;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Groups tasks by the time on their timer (a running timer counts up to now) into one-hour
 * windows written as the editor writes a timer: "0:00 to 1:00" up to "40:00 or More", then
 * "No Timer". Descending order reverses the whole list.
 */
public class TimerSort extends CursorSectionIndexer<DueWindow> implements SortOption {

    private boolean ascending;
    private DueWindow[] timerRanges;

    private static DueWindow[] buildRanges(boolean asc) {
        ArrayList<DueWindow> result = new ArrayList<DueWindow>();
        for (int i = 0; i < 40; i++) {
            // Window i spans 3600*i to 3600*(i+1): i = 2 gives 7200 to 10800, and each bound is
            // labelled through Timer.toText.
            result.add(new DueWindow(Timer.toText(3600 * i) + " to " + Timer.toText(3600 * (i + 1)),
                    3600 * i, 3600 * (i + 1)));
        }
        // The open-ended window ends at Long.MAX_VALUE, so any total of 3600*40 or more falls in
        // it.
        result.add(new DueWindow(Timer.toText(3600 * 40) + " or More", 3600 * 40, Long.MAX_VALUE));
        // No Timer has bounds 0 to 0 and sits after the open window, or first when the list is
        // reversed.
        result.add(new DueWindow("No Timer", 0, 0));

        if (!asc)
            Collections.reverse(result);

        return result.toArray(new DueWindow[] {});
    }

    public TimerSort(boolean asc) {
        setSections(timerRanges = buildRanges(asc));
        this.ascending = asc;
    }

    @Override
    public String getLabel(int section) {
        return timerRanges[section].getLabel();
    }

    @Override
    public SpanInfo getMeta(Context context, TaskWrapper tw, Boolean completed) {
        SpanInfo sr = new SpanInfo();
        sr.text = Timer.toText(tw.getTask(), true);
        sr.visibility = 0;
        sr.color = context.getResources().getColor(R.color.meta_default_color);
        sr.key = IconFont.getGlyphByAlias("Timer");
        return sr;
    }

    @Override
    protected String getSectionColumn() {
        return "timer_total";
    }

    @Override
    protected int compareRows(Cursor cursor, int col, DueWindow window, boolean indented) {
        int compare = window.compareDue(SortSql.getInheritedLong(cursor, col, indented));
        return ascending ? compare : -compare;
    }
}
