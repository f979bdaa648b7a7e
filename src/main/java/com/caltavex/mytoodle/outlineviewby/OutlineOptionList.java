/*
 * Subclasses HabitOptionList only to pass a different display name to its protected constructor,
 * so the adapter still holds one entry with id 0.
 */
package com.caltavex.mytoodle.outlineviewby;

import android.content.Context;
import android.content.SharedPreferences;

import com.caltavex.mytoodle.habitviewby.HabitOptionList;

/**
 * The drawer's Outlines group: a single fixed "Outlines" entry with id 0.
 */
public class OutlineOptionList extends HabitOptionList {

    public OutlineOptionList(final Context context, final int layoutId,
            final SharedPreferences sharedPreferences) {
        super(context, layoutId, "Outlines");
    }
}
