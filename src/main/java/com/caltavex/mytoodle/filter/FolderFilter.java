/*
 * Restricts a task query to one folder: describeFilter appends an equality test on the folder
 * column bound to the id from setId, and createAdapter returns a FolderSpinnerAdapter with its
 * display flags combined by bitwise OR. An id of -1 leaves the clause unchanged.
 */
package com.caltavex.mytoodle.filter;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;

import com.caltavex.mytoodle.adapter.FolderSpinnerAdapter;
import com.caltavex.mytoodle.provider.TasksContract.ColumnHelper;

import java.util.ArrayList;

public class FolderFilter implements FilterItem {
    private long id;

    @Override
    public String toString() {
        return "Folder";
    }

    @Override
    public ArrayAdapter<? extends com.caltavex.mytoodle.ListItem> createAdapter(Context context, int rowLayout, boolean showBadge) {
        return new FolderSpinnerAdapter(context, rowLayout,
                FolderSpinnerAdapter.showAll | FolderSpinnerAdapter.showNoFolderLast | FolderSpinnerAdapter.hideCurrent,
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
            // The fragment starts with " and ", so clause must already hold a condition; CAST
            // turns the string argument into an integer for the comparison.
            clause += " and " + ColumnHelper.mapColumn("folder", qualified) + "=CAST(? AS INTEGER)";
            selectionArgs.add(String.valueOf(id));
        }

        return clause;
    }
}
