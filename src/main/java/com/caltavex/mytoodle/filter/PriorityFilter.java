/*
 * Restricts a task query to one priority value in describeFilter, using the id from setId as the
 * priority, and createAdapter returns a PriorityAdapter.
 */
package com.caltavex.mytoodle.filter;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;

import com.caltavex.mytoodle.adapter.PriorityAdapter;
import com.caltavex.mytoodle.provider.TasksContract.ColumnHelper;

import java.util.ArrayList;

public class PriorityFilter implements FilterItem {
    private long id;

    @Override
    public String toString() {
        return "Priority";
    }

    @Override
    public ArrayAdapter<? extends com.caltavex.mytoodle.ListItem> createAdapter(Context context, int rowLayout, boolean showBadge) {
        return new PriorityAdapter(context, rowLayout, 1, showBadge);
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


        // The no-filter marker here is -2, not -1, so -1 itself can be selected and bound as a
        // priority; the default id 0 filters on priority 0 until setId is called.
        if (id != -2) {
            clause += " and " + ColumnHelper.mapColumn("priority", qualified) + "=CAST(? AS INTEGER)";
            selectionArgs.add(String.valueOf(id));
        }

        return clause;
    }
}
