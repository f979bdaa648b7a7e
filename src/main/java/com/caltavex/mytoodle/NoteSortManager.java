/*
 * Keeps the sort order and show settings for the current notes view. Both are loaded when the view
 * is set, and only the sort is reloaded when "sort_notes_preference" changes. Only the first sort
 * level, index 0, is used to build the sort.
 */
package com.caltavex.mytoodle;

import android.content.Context;
import android.content.SharedPreferences;

import com.caltavex.mytoodle.viewby.MainViewBy;
import com.caltavex.mytoodle.viewby.ViewByOption;
import com.caltavex.mytoodle.sort.SortOption;
import com.caltavex.mytoodle.sort.option.SortSettings;
import com.caltavex.mytoodle.sort.option.SortFactory;

public class NoteSortManager {
    private Context context;
    private SharedPreferences prefs;
    private SortSettings sortOrder;
    private ShowPreferences store;

    private SortOption sortedItems;
    private ViewByOption folder;

    /**
     * Held in a field because SharedPreferences keeps its listeners only weakly; it does nothing
     * until a view has been set.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if (folder != null) {
                sortOrder = SortSettings.load(context, folder.toString());
                String sortKey = sortOrder.getKey(0);
                sortedItems = SortFactory.sortFor(context, sortKey, sortOrder.isReversed(0));
            }
        }
    };

    public NoteSortManager(Context context) {
        this.context = context;

        prefs = context.getSharedPreferences("sort_notes_preference", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
    }

    public SortSettings getSortOrder() {
        return sortOrder;
    }

    public ViewByOption getCurrentFolder() {
        return folder;
    }

    public void setCurrentFolder(ViewByOption tag) {
        // A null tag falls back to a new MainViewBy, so the folder is never null after this call.
        if (tag == null) {
            folder = new MainViewBy();
        } else {
            folder = tag;
        }
        store = ShowPreferences.load(context, folder.toString());
        sortOrder = SortSettings.load(context, folder.toString());
        sortedItems = SortFactory.sortFor(context, sortOrder.getKey(0), sortOrder.isReversed(0));
    }

    public SortOption getSortedItems() {
        return sortedItems;
    }

    /**
     * Rebuilds from the loaded sort order without reading preferences again; setCurrentFolder must
     * have run first.
     */
    public void refreshSortedItems() {
        sortedItems = SortFactory.sortFor(context, sortOrder.getKey(0), sortOrder.isReversed(0));
    }
}
