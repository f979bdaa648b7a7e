/*
 * Sorts by the "title" column with one section labelled "Alphabetical". compareRows returns 0 for
 * every row, so every row matches that single section.
 */
package com.caltavex.mytoodle.sort.option;

import android.content.Context;
import android.database.Cursor;

import com.caltavex.mytoodle.CursorSectionIndexer;
import com.caltavex.mytoodle.SpanInfo;
import com.caltavex.mytoodle.provider.TaskWrapper;
import com.caltavex.mytoodle.sort.SortOption;

public class AlphabeticalSort extends CursorSectionIndexer<String> implements SortOption {

    public AlphabeticalSort() {
        setSections(new String[]{""});
    }

    @Override
    public String getLabel(int section) {
        return "Alphabetical";
    }

    @Override
    public SpanInfo getMeta(Context context, TaskWrapper tw, Boolean completed) {
        SpanInfo sr = new SpanInfo();
        // Only visibility is set, to 4, and the meta text stays unset.
        sr.visibility = 4;
        return sr;
    }

    @Override
    public String getSectionColumn() {
        return "title";
    }

    @Override
    protected int compareRows(Cursor cursor, int col, String label, boolean indented) {
        return 0;
    }
}
