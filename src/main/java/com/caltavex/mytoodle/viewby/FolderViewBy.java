/*
 * Keeps the id chosen through setFilter, and appendFilter adds a folder clause to the caller's
 * selection with that id as a bound argument. createAdapter supplies the picker that yields those
 * ids. setFilter must run before appendFilter, or the id is 0.
 */
package com.caltavex.mytoodle.viewby;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.caltavex.mytoodle.ListItem;
import com.caltavex.mytoodle.adapters.PageSpinnerAdapter;

import java.util.ArrayList;

/**
 * Notes of one folder picked in the PageSpinnerAdapter: -1 all pages, 0 no folder.
 */
public class FolderViewBy implements ViewByOption {
    private long id;

    @Override
    public String toString() {
        return "Folder";
    }

    @Override
    public void setFilter(long id) {
        this.id = id;
    }

    @Override
    public String appendFilter(String selection, ArrayList<String> args) {
        if (id != -1) {
            // The clause starts with AND, so the selection passed in must already hold a
            // condition.
            selection += " AND folder=CAST(? AS INTEGER)";
            args.add(String.valueOf(id));
        }
        return selection;
    }

    @Override
    public ArrayAdapter<? extends ListItem> createAdapter(Context context, int rowLayout, boolean showBadge) {
        return new PageSpinnerAdapter(context, rowLayout,
                PageSpinnerAdapter.SHOW_ALL_PAGES | PageSpinnerAdapter.SHOW_NO_FOLDER_LAST, null, showBadge);
    }
}
