package com.caltavex.mytoodle.habitsource;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;

import com.caltavex.mytoodle.ListItem;

/**
 * The drawer's Lists group: a single fixed "Lists" entry with id 0.
 */
public class HabitSourceList extends ArrayAdapter<ListItem> {

    public HabitSourceList(final Context context, final int layoutId,
            final SharedPreferences sharedPreferences) {
        super(context, layoutId);

        this.add(new ListItem(0, "Lists"));
    }

    @Override
    public long getItemId(final int position) {
        return getItem(position).id;
    }
}
