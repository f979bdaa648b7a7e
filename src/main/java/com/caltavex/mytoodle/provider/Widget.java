/*
 * Holds one widget's display settings and converts them from a database cursor row, from JSON and
 * into ContentValues for writing. ContentValues keys match the cursor column names, except _id,
 * which is read but never written. Flags read from the cursor are true only when the stored
 * integer is 1. fromJson fills defaults for fields the JSON lacks.
 */
package com.caltavex.mytoodle.provider;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;

import java.util.Properties;

public class Widget {
    public long _id;
    public int widget_id;
    /**
     * Stored under the column named "context".
     */
    public long filter;
    public String viewBy;
    public String firstOrderBy;
    public String secondOrderBy;
    public String thirdOrderBy;
    public boolean showRecentlyCompleted;
    public boolean showFuture;

    public String meta1;
    public String meta2;
    public String meta3;

    /**
     * Holds STYLE_COMFORTABLE or STYLE_COMPACT; fromJson treats 0 as unset.
     */
    public int style;
    public boolean showAddButton;
    public boolean showSettingsButton;
    public boolean showNegativePriority;
    public boolean showDeferred;

    public static final int STYLE_COMFORTABLE = 1;
    public static final int STYLE_COMPACT= 2;

    public void setFromCursor(Cursor cur) {
        _id = cur.getLong(cur.getColumnIndex("_id"));
        widget_id = cur.getInt(cur.getColumnIndex("widget_id"));
        viewBy = cur.getString(cur.getColumnIndex("view_by"));
        filter = cur.getLong(cur.getColumnIndex("context"));
        firstOrderBy = cur.getString(cur.getColumnIndex("first_order_by"));
        secondOrderBy = cur.getString(cur.getColumnIndex("second_order_by"));
        thirdOrderBy = cur.getString(cur.getColumnIndex("third_order_by"));
        // Any stored value other than 1 gives false.
        showRecentlyCompleted = cur.getInt(cur.getColumnIndex("show_recently_completed")) == 1;
        showFuture = cur.getInt(cur.getColumnIndex("show_future")) == 1;
        showNegativePriority = cur.getInt(cur.getColumnIndex("show_negative_priority")) == 1;
        showDeferred = cur.getInt(cur.getColumnIndex("show_deferred")) == 1;

        meta1 = cur.getString(cur.getColumnIndex("meta1"));
        meta2 = cur.getString(cur.getColumnIndex("meta2"));
        meta3 = cur.getString(cur.getColumnIndex("meta3"));
        style = cur.getInt(cur.getColumnIndex("style"));
        showAddButton = cur.getInt(cur.getColumnIndex("show_add_button")) == 1;
        showSettingsButton = cur.getInt(cur.getColumnIndex("show_settings_button")) == 1;
    }

    public static Widget fromJson(String json) {
        Gson gson = new Gson();
        Widget widget = gson.fromJson(json,Widget.class);
        // JSON without viewBy is treated as a context-filtered widget. Its filter is taken from a
        // "context_id" property by parsing the same JSON again as Properties.
        if (widget.viewBy == null) {
            widget.viewBy = "Context";
            Properties properties = gson.fromJson(json,Properties.class);
            long filter = Long.valueOf(properties.getProperty("context_id"));
            widget.filter = filter;
        }

        if (widget.meta1 == null) {
            widget.meta1 = "Auto";
        }
        if (widget.meta2 == null) {
            widget.meta2 = "None";
        }
        if (widget.meta3 == null) {
            widget.meta3 = "None";
        }
        // Gson leaves an absent int at 0, which matches neither style constant, so it becomes
        // STYLE_COMFORTABLE.
        if (widget.style == 0) {
            widget.style = Widget.STYLE_COMFORTABLE;
        }
        // firstOrderBy gets no default and stays null when absent.
        if (widget.secondOrderBy == null) {
            widget.secondOrderBy = "Alphabetical";
        }
        if (widget.thirdOrderBy == null) {
            widget.thirdOrderBy = "Alphabetical";
        }
        return widget;
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        // _id is not written, although setFromCursor reads it.
        values.put("widget_id", widget_id);
        values.put("view_by", viewBy);
        values.put("context", filter);
        values.put("first_order_by", firstOrderBy);
        values.put("second_order_by", secondOrderBy);
        values.put("third_order_by", thirdOrderBy);
        values.put("show_recently_completed", showRecentlyCompleted);
        values.put("show_future", showFuture);
        values.put("show_negative_priority", showNegativePriority);
        values.put("show_deferred", showDeferred);

        values.put("meta1", meta1);
        values.put("meta2", meta2);
        values.put("meta3", meta3);
        values.put("style", style);
        values.put("show_add_button", showAddButton);
        values.put("show_settings_button", showSettingsButton);
        return values;
    }
}
