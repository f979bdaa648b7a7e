/*
 * Contract for one way of viewing notes: setFilter chooses the selected entry by id, appendFilter
 * adds that choice to a provider query with its arguments, and createAdapter builds the list of
 * entries to choose from.
 */
package com.caltavex.mytoodle.viewby;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.caltavex.mytoodle.ListItem;

import java.util.ArrayList;

/**
 * A way to view the notes (the task side's FilterItem for notes). toString() names it and keys
 * its settings.
 */
public interface ViewByOption {
    public void setFilter(long id);

    /**
     * Appends " AND ..." for the selected filter to selection, one value in args per "?".
     */
    public String appendFilter(String selection, ArrayList<String> args);

    public ArrayAdapter<? extends ListItem> createAdapter(Context context, int rowLayout, boolean showBadge);
}
