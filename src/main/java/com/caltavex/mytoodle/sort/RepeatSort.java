/*
 * Groups tasks into sections by repeat setting. The constructor loads a RepeatAdapter from the
 * provider with the no-repeat entry last, reversed when descending, and takes each entry's name as
 * a section. getLabel returns the entry's label field rather than its name. compareRows matches
 * each row's repeat text against a section name.
 */
package com.caltavex.mytoodle.sort;

import android.content.Context;
import android.database.Cursor;

import com.caltavex.mytoodle.CursorSectionIndexer;
import com.caltavex.mytoodle.ListItem;
import com.caltavex.mytoodle.SpanInfo;
import com.caltavex.mytoodle.adapter.RepeatAdapter;
import com.caltavex.mytoodle.provider.TaskWrapper;

import java.util.ArrayList;
import java.util.List;

public class RepeatSort extends CursorSectionIndexer<String> implements SortOption {

    private RepeatAdapter repeats;
    private boolean ascending;

    public RepeatSort(Context context, boolean ascending) {
        int flags = RepeatAdapter.NO_REPEAT_LAST_FLAG | RepeatAdapter.LOAD_FROM_PROVIDER_FLAG;
        if (!ascending)
            flags |= RepeatAdapter.REVERSED_FLAG;

        repeats = new RepeatAdapter(context, 0, flags);
        int count = repeats.getCount();
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            ListItem item = (ListItem) repeats.getItem(i);
            labels.add(item.name);
        }

        setSections(labels.toArray(new String[]{}));
        this.ascending = ascending;
    }

    @Override
    public String getLabel(int section) {
        return ((ListItem) repeats.getItem(section)).label;
    }

    @Override
    public SpanInfo getMeta(Context context, TaskWrapper tw, Boolean completed) {
        SpanInfo sr = new SpanInfo();
        sr.visibility = 4;
        return sr;
    }

    @Override
    public String getSectionColumn() {
        return "repeat";
    }

    @Override
    protected int compareRows(Cursor cursor, int col, String label, boolean indented) {
        String value = SortSql.getInheritedString(cursor, col, indented);
        // The result starts at 0, so a value equal to the section name passes through every branch
        // unchanged and counts as a match.
        int cmp = 0;

        // A row with no repeat text matches only the "No repeat" section, giving 0 there. A row
        // with repeat text gives 1 against that section, and an empty row gives -1 against any
        // other section.
        if (label.equals("No repeat")) {
            cmp = (value.isEmpty() ? 0 : 1);
        }
        else if (value.isEmpty()) {
            cmp = -1;
        }
        else if (!value.equals(label)) {
            cmp = -value.compareTo(label);
        }

        return (ascending ? cmp : -cmp);
    }
}
