/*
 * Stores the picked list id. For ids 1 and 2, appendFilter adds a lower bound on the added or
 * modified column to the caller's selection; any other id leaves the selection unchanged.
 */
package com.caltavex.mytoodle.viewby;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.caltavex.mytoodle.DateUtils;
import com.caltavex.mytoodle.ListItem;
import com.caltavex.mytoodle.adapters.NoteSortAdapter;

import java.util.ArrayList;

/**
 * The NoteSortAdapter lists: 0 all notes, 1 added and 2 modified in the past week.
 */
public class MainViewBy implements ViewByOption {
    private long id;

    @Override
    public String toString() {
        return "Main";
    }

    @Override
    public void setFilter(long id) {
        this.id = id;
    }

    @Override
    public String appendFilter(String selection, ArrayList<String> args) {
        if (id == 1 || id == 2) {
            selection += " AND " + (id == 1 ? "added" : "modified") + ">=CAST(? AS INTEGER)";
            // The cutoff comes from DateUtils.getCalendarAfterWeeks(-1) and is divided by 1000 to
            // bind whole seconds. It is computed on each call, so it moves with the clock.
            args.add(String.valueOf(DateUtils.getCalendarAfterWeeks(-1).getTimeInMillis() / 1000));
        }
        return selection;
    }

    @Override
    public ArrayAdapter<? extends ListItem> createAdapter(Context context, int rowLayout, boolean showBadge) {
        return new NoteSortAdapter(context, rowLayout, showBadge);
    }
}
