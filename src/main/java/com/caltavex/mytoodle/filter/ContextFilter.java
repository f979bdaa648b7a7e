/*
 * Restricts a task query to one context: describeFilter appends an equality test on the context
 * column, bound to the id given through setId, and createAdapter returns a ContextSpinnerAdapter
 * for picking it. An id of -1 leaves the clause untouched.
 */
package com.caltavex.mytoodle.filter;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;

import com.caltavex.mytoodle.adapter.ContextSpinnerAdapter;
import com.caltavex.mytoodle.provider.TasksContract.ColumnHelper;

import java.util.ArrayList;

public class ContextFilter implements FilterItem {
    /**
     * Selected id; 0 until setId is called, and -1 means no restriction.
     */
    private long id;

    @Override
    public String toString() {
        return "Context";
    }

    @Override
    public ArrayAdapter<? extends com.caltavex.mytoodle.ListItem> createAdapter(Context context, int rowLayout, boolean showBadge) {
        return new ContextSpinnerAdapter(context, rowLayout,
                ContextSpinnerAdapter.showAll | ContextSpinnerAdapter.showNoneLast,
                null, showBadge);
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String describeFilter(String clause, ArrayList<String> selectionArgs, SharedPreferences sharedPreferences, boolean qualified) {
        if (id != -1) {
            // The fragment begins with " and ", so clause must already hold a condition; the id is
            // a bound string argument, and CAST makes the comparison integer-based.
            clause += " and " + ColumnHelper.mapColumn("context", qualified) + "=CAST(? AS INTEGER)";
            selectionArgs.add(String.valueOf(id));
        }

        return clause;
    }
}
