/*
 * Drawer adapter with the two notes view options, MainViewBy at position 0 and FolderViewBy at 1,
 * added in that fixed order so their positions never change.
 */
package com.caltavex.mytoodle.viewby;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;

/**
 * The note views of the drawer, the notes' counterpart of FilterList.
 */
public class ViewByOptionList extends ArrayAdapter<ViewByOption> {

    public ViewByOptionList(Context context, int rowLayout, SharedPreferences sharedPreferences) {
        super(context, rowLayout);
        add(new MainViewBy());
        add(new FolderViewBy());
    }
}
