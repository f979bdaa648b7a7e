/*
 * Builds an ArrayAdapter preloaded with exactly one ListItem. The public constructor fixes its
 * name, and subclasses choose theirs through the protected one, which both paths reach.
 */
package com.caltavex.mytoodle.habitviewby;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;

import com.caltavex.mytoodle.ListItem;

/**
 * Adapter holding a single fixed "Habits" entry with id 0. The drawer's other one-entry groups
 * name their entry through the protected constructor.
 */
public class HabitOptionList extends ArrayAdapter<ListItem> {

    public HabitOptionList(final Context context, final int layoutId,
            final SharedPreferences sharedPreferences) {
        this(context, layoutId, "Habits");
    }

    protected HabitOptionList(final Context context, final int layoutId, final String name) {
        super(context, layoutId);

        // Adding the item here means a freshly built adapter has a count of 1, with its only item
        // at position 0 and id 0.
        this.add(new ListItem(0, name));
    }
}
