/*
 * Groups tasks into sections by priority number. The constructor builds a PriorityAdapter, passing
 * 0 when ascending and 4 otherwise, and takes each item's id as a section. getLabel joins the id
 * and name of the item at that index, and compareRows compares each row's priority with a
 * section's id.
 */
package com.caltavex.mytoodle.sort;

import android.content.Context;
import android.database.Cursor;
import android.widget.ArrayAdapter;

import com.caltavex.mytoodle.CursorSectionIndexer;
import com.caltavex.mytoodle.ListItem;
import com.caltavex.mytoodle.SpanInfo;
import com.caltavex.mytoodle.adapter.PriorityAdapter;
import com.caltavex.mytoodle.provider.TaskWrapper;

import java.util.ArrayList;
import java.util.List;

public class PrioritySort extends CursorSectionIndexer<Long> implements SortOption {

    private ArrayAdapter<? extends ListItem> priorities;
    private boolean ascending;

    public PrioritySort(Context ctx, boolean ascending) {
        priorities = new PriorityAdapter(ctx, 0, ascending ?
                0 : 4);
        int count = priorities.getCount();
        List<Long> labels = new ArrayList<Long>();
        for (int i = 0; i < count; i++) {
            ListItem item = priorities.getItem(i);
            labels.add(item.id);
        }

        setSections(labels.toArray(new Long[]{}));
        this.ascending = ascending;
    }

    @Override
    public String getLabel(int section) {
        ListItem item = priorities.getItem(section);
        // A single space joins id and name, so id 2 shows as "2 " followed by the name.
        return String.valueOf(item.id) + " " + item.name;
    }

    @Override
    public SpanInfo getMeta(Context context, TaskWrapper tw, Boolean completed) {
        SpanInfo sr = new SpanInfo();
        sr.visibility = 4;
        return sr;
    }

    @Override
    public String getSectionColumn() {
        return "priority";
    }

    @Override
    protected int compareRows(Cursor cursor, int col, Long priority, boolean indented) {
        // The result is 1, 0 or -1 as the row's value is above, equal to or below the section's
        // priority, negated when descending. For example, value 3 against section 1 gives 1
        // ascending and -1 descending.
        int value = SortSql.getInheritedInt(cursor, col, indented);
        int cmp;
        if (value > priority)
            cmp = 1;
        else if (value == priority)
            cmp = 0;
        else
            cmp = -1;

        return (ascending ? cmp : -cmp);
    }
}
