/*
 * Builds a two-section indexer over the star column. The constructor fixes the section order,
 * getLabel names each section by its value, and compareRows tells the base class where a row falls
 * relative to a given section.
 */
package com.caltavex.mytoodle.sort;

import android.content.Context;
import android.database.Cursor;

import com.caltavex.mytoodle.CursorSectionIndexer;
import com.caltavex.mytoodle.SpanInfo;
import com.caltavex.mytoodle.provider.TaskWrapper;

/**
 * Two sections keyed by the star column: "Starred" (1), then "Not Starred" (0); the other way
 * round when descending.
 */
public class StarSort extends CursorSectionIndexer<Long> implements SortOption {

    private boolean ascending;

    public StarSort(boolean ascending) {
        setSections(ascending ? new Long[] { 1L, 0L } : new Long[] { 0L, 1L });
        this.ascending = ascending;
    }

    @Override
    public String getLabel(int section) {
        return (Long) getSections()[section] != 0 ? "Starred" : "Not Starred";
    }

    @Override
    public SpanInfo getMeta(Context context, TaskWrapper tw, Boolean completed) {
        SpanInfo sr = new SpanInfo();
        sr.visibility = 4;
        return sr;
    }

    @Override
    protected String getSectionColumn() {
        return "star";
    }

    @Override
    protected int compareRows(Cursor cursor, int col, Long star, boolean indented) {
        // A starred row comes before the "Not Starred" section.
        int cmp = Long.compare(SortSql.getInheritedInt(cursor, col, indented), star);
        // Ascending example: a row value of 1 against section 0 gives Long.compare(1,0) = 1.
        // Descending negates this to -1, because there the sections run 0 then 1.
        return ascending ? cmp : -cmp;
    }
}
