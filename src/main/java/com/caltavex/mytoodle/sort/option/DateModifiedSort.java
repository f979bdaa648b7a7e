/*
 * Sort option for date modified, with one section labelled "Date Modified". compareRows returns 0
 * for every row, so all rows share that section. getMeta shows each task's modified date in the
 * default meta color.
 */
package com.caltavex.mytoodle.sort.option;

import android.content.Context;
import android.database.Cursor;

import com.caltavex.mytoodle.CursorSectionIndexer;
import com.caltavex.mytoodle.R;
import com.caltavex.mytoodle.SpanInfo;
import com.caltavex.mytoodle.provider.TaskWrapper;
import com.caltavex.mytoodle.sort.SortOption;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateModifiedSort extends CursorSectionIndexer<String> implements SortOption {

    private DateFormat dateFormat;

    public DateModifiedSort() {
        dateFormat = new SimpleDateFormat("MMM dd, yyyy");
        setSections(new String[]{""});
    }

    @Override
    public String getLabel(int section) {
        return "Date Modified";
    }

    @Override
    public SpanInfo getMeta(Context ctx, TaskWrapper tw, Boolean completed) {
        SpanInfo sr = new SpanInfo();
        // The value is multiplied by 1000 because Date takes milliseconds. A modified value of
        // 3600 becomes 3,600,000 ms, which formats as "Jan 01, 1970" in UTC; the formatter uses
        // the default time zone.
        sr.text = dateFormat.format(new Date(tw.getTask().modified * 1000));
        sr.visibility = 0;
        sr.color = ctx.getResources().getColor(R.color.meta_default_color);
        return sr;
    }

    @Override
    public String getSectionColumn() {
        return "modified";
    }

    @Override
    protected int compareRows(Cursor cursor, int col, String label, boolean indented) {
        return 0;
    }
}
