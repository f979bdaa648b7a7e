/*
 * Builds status sections from a StatusAdapter, so section order and labels both come from that
 * adapter, which the class keeps for getLabel. compareRows places each row against those sections
 * and flips the sign when the list is descending.
 */
package com.caltavex.mytoodle.sort;

import android.content.Context;
import android.database.Cursor;

import com.caltavex.mytoodle.CursorSectionIndexer;
import com.caltavex.mytoodle.SpanInfo;
import com.caltavex.mytoodle.adapter.StatusAdapter;
import com.caltavex.mytoodle.provider.TaskWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * One section a status, in the status adapter's order with "None" last; the whole list reversed
 * when descending.
 */
public class StatusSort extends CursorSectionIndexer<Long> implements SortOption {

    private StatusAdapter statuses;
    private boolean ascending;

    public StatusSort(Context ctx, boolean ascending) {
        // 0x2 moves "None" after the statuses, 0x4 reverses the list.
        statuses = new StatusAdapter(ctx, 0, ascending ? 0x2 : 0x2 | 0x4);
        List<Long> ids = new ArrayList<Long>();
        // Section i holds the id of adapter item i, so getLabel(i) can read the name from the same
        // position.
        for (int i = 0; i < statuses.getCount(); i++)
            ids.add(statuses.getItem(i).id);

        setSections(ids.toArray(new Long[]{}));
        this.ascending = ascending;
    }

    @Override
    public String getLabel(int section) {
        return statuses.getItem(section).name;
    }

    @Override
    public SpanInfo getMeta(Context context, TaskWrapper tw, Boolean completed) {
        SpanInfo sr = new SpanInfo();
        sr.visibility = 4;
        return sr;
    }

    @Override
    protected String getSectionColumn() {
        return "status";
    }

    @Override
    protected int compareRows(Cursor cursor, int col, Long status, boolean indented) {
        int value = SortSql.getInheritedInt(cursor, col, indented);
        int cmp;
        // Status 0 matches only "None", which comes after every other status.
        if (status == 0)
            cmp = (value == 0 ? 0 : 1);
        else if (value == 0)
            cmp = -1;
        else
            cmp = Long.compare(status, value);

        // Ascending examples: a row with status 3 against section 5 gives Long.compare(5,3) = 1. A
        // row with status 0 gives -1 against section 5 and 0 against section 0. Descending negates
        // the result to match the reversed section list.
        return ascending ? cmp : -cmp;
    }
}
