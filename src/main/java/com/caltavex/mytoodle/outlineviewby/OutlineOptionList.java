package com.caltavex.mytoodle.outlineviewby;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;

import com.caltavex.mytoodle.ListItem;

/**
 * The drawer's Outlines group: a single fixed "Outlines" entry with id 0.
 */
public class OutlineOptionList extends ArrayAdapter<ListItem> {

    public OutlineOptionList(final Context context, final int layoutId,
            final SharedPreferences sharedPreferences) {
        super(context, layoutId);

        this.add(new ListItem(0, "Outlines"));
    }

    @Override
    public long getItemId(final int position) {
        return getItem(position).id;
    }
}
