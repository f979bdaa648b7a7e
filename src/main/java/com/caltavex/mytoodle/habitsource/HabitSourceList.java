/*
 * Reuses HabitOptionList's protected constructor so the one-entry adapter shows a different name
 * while keeping id 0.
 */
package com.caltavex.mytoodle.habitsource;

import android.content.Context;
import android.content.SharedPreferences;

import com.caltavex.mytoodle.habitviewby.HabitOptionList;

/**
 * The drawer's Lists group: a single fixed "Lists" entry with id 0.
 */
public class HabitSourceList extends HabitOptionList {

    public HabitSourceList(final Context context, final int layoutId,
            final SharedPreferences sharedPreferences) {
        super(context, layoutId, "Lists");
    }
}
