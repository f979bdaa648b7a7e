/*
 * Declares what a list filter entry provides: a numeric id, a display string, an ArrayAdapter of
 * ListItem rows for a row layout, and a description of its filter built from a clause, arguments
 * and preferences.
 */
package com.caltavex.mytoodle.filter;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;

import com.caltavex.mytoodle.ListItem;

import java.util.ArrayList;

/**
 * For an item in the list
 *
 */
public interface FilterItem {
    public long getId();

    public void setId(long id);

    public String toString();

    public ArrayAdapter<? extends ListItem> createAdapter(Context context, int rowLayout, boolean showBadge);

    public String describeFilter(final String clause, final ArrayList<String> selectionArgs, final SharedPreferences sharedPreferences, boolean qualified);

}
