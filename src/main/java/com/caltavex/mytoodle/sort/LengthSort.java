/*
 * Groups tasks into sections by length. buildRanges makes a fixed set of DueWindow buckets, and
 * the constructor hands them to setSections while keeping the same array so getLabel can index it.
 * compareRows places each cursor row against a bucket and flips the sign when descending, to match
 * the reversed bucket order. getMeta shows the task's length as the row's meta text.
 */
package com.caltavex.mytoodle.sort;

import android.content.Context;
import android.database.Cursor;

import com.caltavex.mytoodle.CursorSectionIndexer;
import com.caltavex.mytoodle.DueWindow;
import com.caltavex.mytoodle.R;
import com.caltavex.mytoodle.SpanInfo;
import com.caltavex.mytoodle.provider.TaskWrapper;
import com.caltavex.mytoodle.toodledo.model.Length;
import com.caltavex.mytoodle.util.IconFont;

import java.util.ArrayList;
import java.util.Collections;

public class LengthSort extends CursorSectionIndexer<DueWindow> implements SortOption {

    private boolean ascending;
    private DueWindow[] lengthRanges;

    /**
     * Bounds are in minutes, 60 per hour, and the loop adds 39 one-hour windows; for example, i =
     * 3 gives "3 to 4 Hours" over 180 to 240.
     */
    private static DueWindow[] buildRanges(boolean asc) {
        ArrayList<DueWindow> result = new ArrayList<DueWindow>();
        result.add(new DueWindow("1 Hour or Less", 0, 60));
        for (int i = 1; i < 40; i++) {
            result.add(new DueWindow(i + " to " + (i+1) + " Hours", 60*i, 60*(i+1)));
        }
        result.add(new DueWindow("40 or More Hours", 60 * 40, Long.MAX_VALUE));
        // This window comes after the open-ended one, so ascending order ends with tasks that have
        // no length and descending order starts with them.
        result.add(new DueWindow("No Length", 0, 0));

        if (!asc)
            Collections.reverse(result);

        return result.toArray(new DueWindow[] {});
    }

    public LengthSort(boolean asc) {
        setSections(lengthRanges = buildRanges(asc));
        this.ascending = asc;
    }

    @Override
    public String getLabel(int section) {
        return lengthRanges[section].getLabel();
    }

    @Override
    public SpanInfo getMeta(Context context, TaskWrapper tw, Boolean completed) {
        SpanInfo sr = new SpanInfo();
        sr.text = Length.toText(tw.getTask().length);
        sr.visibility = 0;
        sr.color = context.getResources().getColor(R.color.meta_default_color);
        sr.key = IconFont.getGlyphByAlias("Length");
        return sr;
    }

    @Override
    protected String getSectionColumn() {
        return "length";
    }

    @Override
    protected int compareRows(Cursor cursor, int col, DueWindow window, boolean indented) {
        long length = SortSql.getInheritedLong(cursor, col, indented);

        int compare = window.compareDue(length);
        return ascending ? compare : -compare;
    }
}
