/*
 * Restricts a task query to one location: describeFilter appends an equality test on the location
 * column with the id from setId as argument, and createAdapter returns a LocationAdapter with its
 * two flags combined. An id of -1 applies no restriction.
 */
package com.caltavex.mytoodle.filter;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;

import com.caltavex.mytoodle.adapter.LocationAdapter;
import com.caltavex.mytoodle.provider.TasksContract.ColumnHelper;

import java.util.ArrayList;

public class LocationFilter implements FilterItem {
    private long id;

    @Override
    public String toString() {
        return "Location";
    }

    @Override
    public ArrayAdapter<? extends com.caltavex.mytoodle.ListItem> createAdapter(Context context, int rowLayout, boolean showBadge) {
        return new LocationAdapter(context, rowLayout,
                LocationAdapter.ALL_TASKS_FLAG | LocationAdapter.NO_LOCATION_LAST_FLAG,
                null,
                showBadge);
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
            // The " and " prefix assumes clause already has a condition; the bound id string is
            // cast to an integer before comparing.
            clause += " and " + ColumnHelper.mapColumn("location", qualified) + "=CAST(? AS INTEGER)";
            selectionArgs.add(String.valueOf(id));
        }

        return clause;
    }
}
