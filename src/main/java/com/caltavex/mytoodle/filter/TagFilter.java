/*
 * Restricts a task query to one tag. The tag column holds a comma-separated list, so
 * describeFilter matches the selected tag's name in any position with four LIKE patterns, after
 * finding the name by id in a TagSpinnerAdapter. That adapter is the one from createAdapter, or
 * one built with a fixed layout if describeFilter runs first.
 */
package com.caltavex.mytoodle.filter;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;

import com.caltavex.mytoodle.R;
import com.caltavex.mytoodle.adapter.TagSpinnerAdapter;
import com.caltavex.mytoodle.provider.TasksContract.ColumnHelper;

import java.util.ArrayList;

public class TagFilter implements FilterItem {
    private Context context;
    private long id;
    private TagSpinnerAdapter adapter;

    public TagFilter(Context context) {
        this.context = context;
    }

    @Override
    public String toString() {
        return "Tag";
    }

    @Override
    public ArrayAdapter<? extends com.caltavex.mytoodle.ListItem> createAdapter(Context context, int rowLayout, boolean showBadge) {

        this.context = context;
        // The adapter kept here is the one describeFilter later searches for the tag name.
        adapter = new TagSpinnerAdapter(context, rowLayout,
                TagSpinnerAdapter.FLAG_ALL_TASKS | TagSpinnerAdapter.FLAG_NO_TAG_BOTTOM,
                showBadge);

        return adapter;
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

        if (adapter == null) {
            adapter = new TagSpinnerAdapter(context, R.layout.navigation_spinner_item,
                    TagSpinnerAdapter.FLAG_ALL_TASKS | TagSpinnerAdapter.FLAG_NO_TAG_BOTTOM,
                    false);
        }

        if (id != -1) {
            // Id 0 keeps tasks whose tag is the empty string; -1 adds nothing.
            if (id == 0) {
                clause += " AND " + ColumnHelper.mapColumn("tag", qualified) + " =''";
            } else {
                clause += " AND ( " + ColumnHelper.mapColumn("tag", qualified) + " LIKE ?";
                clause += " OR " + ColumnHelper.mapColumn("tag", qualified) + " LIKE ?";
                clause += " OR " + ColumnHelper.mapColumn("tag", qualified) + " LIKE ?";
                clause += " OR " + ColumnHelper.mapColumn("tag", qualified) + " LIKE ? )";

                // Look up the name of the selected tag
                int count = adapter.getCount();
                String name = "";

                // There is no break, so if several items share the id the last one wins; if none
                // matches, name stays empty.
                for (int i = 0; i < count; i++) {
                    com.caltavex.mytoodle.ListItem item = adapter.getItem(i);

                    if (item.id == id) {
                        name = item.name;
                    }
                }

                // The four patterns, in placeholder order, match the name in the middle, at the
                // start, at the end after ", ", or as the whole value; for "home, work, car",
                // "work" matches the first pattern.
                selectionArgs.add("%, " + name + ",%");
                selectionArgs.add(name + ",%");
                selectionArgs.add("%, " + name);
                selectionArgs.add(name);
            }
        }

        return clause;
    }
}
