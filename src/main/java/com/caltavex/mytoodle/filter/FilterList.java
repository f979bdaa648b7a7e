/*
 * Builds the list of filter kinds offered in a spinner and finds them by display name. loadItems
 * always starts with MainFilter and ends with SavedSearchFilter; between them each field filter is
 * included only when its preference flag is true, or always when no SharedPreferences were given.
 * findByName and indexOf compare against each item's toString value, such as "Due-Date" or "Saved
 * Search".
 */
package com.caltavex.mytoodle.filter;

import android.content.Context;
import android.content.SharedPreferences;

import com.caltavex.mytoodle.adapter.AsyncSpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FilterList extends AsyncSpinnerAdapter<FilterItem> {
    private Context context;
    private SharedPreferences sharedPreferences;

    /**
     * Both fields are stored before reload(); loadItems reads them and treats a null
     * sharedPreferences as every field enabled.
     */
    public FilterList(Context context, int rowLayout, SharedPreferences sharedPreferences) {
        super(context, rowLayout, sharedPreferences);

        this.sharedPreferences = sharedPreferences;
        this.context = context;

        reload();
    }

    // Only fields enabled in the preferences get a filter; without preferences all are offered
    @Override
    protected List<FilterItem> loadItems() {
        List<FilterItem> items = new ArrayList<FilterItem>();
        items.add(new MainFilter());

        if (sharedPreferences == null || sharedPreferences.getBoolean("preference_fields_used_context", false)) {
            items.add(new ContextFilter());
        }

        if (sharedPreferences == null || sharedPreferences.getBoolean("preference_fields_used_duedate", false)) {
            items.add(new DueDateFilter());
        }

        if (sharedPreferences == null || sharedPreferences.getBoolean("preference_fields_used_tag", false)) {
            // TagFilter and SavedSearchFilter take the context because their describeFilter can
            // build an adapter before createAdapter runs.
            items.add(new TagFilter(context));
        }

        if (sharedPreferences == null || sharedPreferences.getBoolean("preference_fields_used_location", false)) {
            items.add(new LocationFilter());
        }

        if (sharedPreferences == null || sharedPreferences.getBoolean("preference_fields_used_folder", false)) {
            items.add(new FolderFilter());
        }

        if (sharedPreferences == null || sharedPreferences.getBoolean("preference_fields_used_goal", false)) {
            items.add(new GoalFilter());
        }

        if (sharedPreferences == null || sharedPreferences.getBoolean("preference_fields_used_priority", false)) {
            items.add(new PriorityFilter());
        }

        if (sharedPreferences == null || sharedPreferences.getBoolean("preference_fields_used_status", false)) {
            items.add(new StatusFilter());
        }

        items.add(new SavedSearchFilter(context));

        return items;
    }

    @Override
    protected boolean usesBadge() {
        return false;
    }

    public FilterItem findByName(String name) {
        // Starting from item 0 makes an unknown name fall back to the first entry, MainFilter in
        // the list loadItems builds; name must be non-null since name.equals is called.
        FilterItem selected = getItem(0);

        for (int i = 0; i < getCount(); i++) {
            FilterItem item = getItem(i);
            if (name.equals(item.toString())) {
                selected = item;
                break;
            }
        }

        return selected;
    }

    public int indexOf(String name) {
        // Returns the first matching position, or -1 when no item matches, whereas findByName
        // never reports a miss.
        int index = -1;

        for (int i = 0; i < getCount(); i++) {
            if (name.equals(getItem(i).toString())) {
                index = i;
                break;
            }
        }

        return index;
    }
}
