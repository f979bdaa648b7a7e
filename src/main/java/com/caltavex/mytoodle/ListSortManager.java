/*
 * Keeps the show settings and the current sort for one folder. Both are loaded when setFolder is
 * called and reloaded whenever the "show_preference" or "sort_preference" file changes. The
 * listeners do nothing until a folder is set, and the getters return null until then.
 */
package com.caltavex.mytoodle;

import android.content.Context;
import android.content.SharedPreferences;

import com.caltavex.mytoodle.filter.FilterItem;
import com.caltavex.mytoodle.sort.SortFactory;
import com.caltavex.mytoodle.sort.SortOption;
import com.caltavex.mytoodle.sort.SortSettings;

public class ListSortManager {
    private Context context;
    private SharedPreferences showPrefs;
    private SharedPreferences sortPrefs;
    private ShowPreferences store;
    private SortSettings sortSettings;

    private SortOption sortedItems;
    private FilterItem folder;

    /**
     * Held in a field because SharedPreferences keeps its listeners only weakly. Any key change
     * reloads the whole ShowPreferences for the current folder.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener showListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (folder != null) {
                store = ShowPreferences.load(context, folder.toString());
            }
        }
    };

    private SharedPreferences.OnSharedPreferenceChangeListener sortListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if (folder != null) {
                sortSettings = SortSettings.load(context, folder.toString());
                // Only the first sort level, index 0, decides the sort that is built.
                sortedItems = SortFactory.createSort(context, sortSettings.getSortName(0), sortSettings.isReversed(0));
            }
        }
    };

    public ListSortManager(Context context) {
        this.context = context;

        showPrefs = context.getSharedPreferences("show_preference", Context.MODE_PRIVATE);
        showPrefs.registerOnSharedPreferenceChangeListener(showListener);

        sortPrefs = context.getSharedPreferences("sort_preference", Context.MODE_PRIVATE);
        sortPrefs.registerOnSharedPreferenceChangeListener(sortListener);
    }

    public SortSettings getSortSettings() {
        return sortSettings;
    }

    public ShowPreferences getStore() {
        return store;
    }

    public void setFolder(FilterItem folder) {
        // folder must not be null, because its toString() is the settings key.
        this.folder = folder;
        // The folder's toString value is the key for both the show settings and the sort settings.
        store = ShowPreferences.load(context, folder.toString());
        sortSettings = SortSettings.load(context, folder.toString());
        sortedItems = SortFactory.createSort(context, sortSettings.getSortName(0), sortSettings.isReversed(0));
    }

    public FilterItem getFolder() {
        return folder;
    }

    public SortOption getSortedItems() {
        return sortedItems;
    }

    /**
     * Rebuilds the sort from the settings already loaded, without reading preferences again;
     * setFolder must have run first or sortSettings is null.
     */
    public void refreshSortedItems() {
        sortedItems = SortFactory.createSort(context, sortSettings.getSortName(0), sortSettings.isReversed(0));
    }
}
