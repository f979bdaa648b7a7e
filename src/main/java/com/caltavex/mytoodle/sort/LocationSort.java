/*
 * Groups tasks into sections by location name. The constructor builds a LocationAdapter with the
 * no-location entry last, reversed when descending, and uses each entry's name as a section.
 * getLabel reads the name back from the same adapter by index, so adapter and sections must keep
 * the same order. compareRows places each row's location against a section name.
 */
package com.caltavex.mytoodle.sort;

import android.content.Context;
import android.database.Cursor;

import com.caltavex.mytoodle.CursorSectionIndexer;
import com.caltavex.mytoodle.ListItem;
import com.caltavex.mytoodle.NamedItem;
import com.caltavex.mytoodle.SpanInfo;
import com.caltavex.mytoodle.adapter.LocationAdapter;
import com.caltavex.mytoodle.provider.TaskWrapper;

import java.util.ArrayList;
import java.util.List;

public class LocationSort extends CursorSectionIndexer<String> implements SortOption {

    private LocationAdapter locations;
    private boolean ascending;

    public LocationSort(Context ctx, boolean ascending) {
        int flags = LocationAdapter.NO_LOCATION_LAST_FLAG;
        if (!ascending)
            flags |= LocationAdapter.REVERSED_FLAG;
        locations = new LocationAdapter(ctx, 0, flags, null);
        int count = locations.getCount();
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            ListItem item = (ListItem) locations.getItem(i);
            labels.add(item.name);
        }

        setSections(labels.toArray(new String[]{}));
        this.ascending = ascending;
    }

    @Override
    public String getLabel(int section) {
        return ((NamedItem)locations.getItem(section)).name;
    }

    @Override
    public SpanInfo getMeta(Context context, TaskWrapper tw, Boolean completed) {
        SpanInfo sr = new SpanInfo();
        sr.visibility = 4;
        return sr;
    }

    @Override
    public String getSectionColumn() {
        return "location_name";
    }

    @Override
    protected int compareRows(Cursor cursor, int col, String label, boolean indented) {
        String value = SortSql.getInheritedString(cursor, col, indented);
        int cmp;
        // Against the "No Location" section, a null value gives 0 and any name gives 1. Against a
        // named section, a null gives -1; otherwise the order of value and label is negated, so
        // "Home" against "Work" gives a positive result before the direction flip.
        if (label.equals("No Location")) {
            cmp = ((value == null) ? 0 : 1);
        }
        else if (value == null)
            cmp = -1;
        else
            cmp = -value.compareTo(label);

        return (ascending ? cmp : -cmp);
    }
}
