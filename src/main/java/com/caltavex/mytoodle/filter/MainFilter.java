/*
 * Maps the built-in list choices to SQL, switching on the id given to setId: 1 keeps starred
 * tasks, 2 builds a hotlist from preferences, and 3 to 5 keep tasks whose added, completed or
 * modified time is at or after the instant for minus one week. Each case appends to clause and
 * pushes arguments onto selectionArgs in the same order as its placeholders. An id of -1, 0 or any
 * other value adds nothing.
 */
package com.caltavex.mytoodle.filter;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;

import com.caltavex.mytoodle.DateUtils;
import com.caltavex.mytoodle.adapter.SmartListAdapter;
import com.caltavex.mytoodle.provider.TasksContract.ColumnHelper;

import java.util.ArrayList;

public class MainFilter implements FilterItem {
    private long id;

    @Override
    public String toString() {
        return "Main";
    }

    @Override
    public ArrayAdapter<? extends com.caltavex.mytoodle.ListItem> createAdapter(Context context, int rowLayout, boolean showBadge) {
        return new SmartListAdapter(context, rowLayout, showBadge);
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String describeFilter(String clause, ArrayList<String> selectionArgs, SharedPreferences sharedPreferences, boolean qualified) {

        if (id != -1) {
            // Only this case reads sharedPreferences, so it must be non-null here. With both
            // optional preferences off, the result is AND ( priority>=? OR (...) OR (...) ) AND
            // startdate<=? with four arguments; the star and status terms add no placeholders, so
            // the order still matches.
            if (id == 2) {
                // Minimum priority

                clause += " AND (";
                {
                    clause += " " + ColumnHelper.mapColumn("priority", qualified) + ">=CAST(? AS INTEGER) ";
                    selectionArgs.add(sharedPreferences.getString("preference_hotlist_priority_at_least", String.valueOf(3)));
                }

                // Soon due
                String dueWithin = sharedPreferences.getString("preference_hotlist_due_within", String.valueOf(14));
                clause += " OR (" + ColumnHelper.mapColumn("duedate", qualified) + "<CAST(? AS INTEGER)"
                        + " AND " + ColumnHelper.mapColumn("duedate", qualified) + "!=0"
                        + " AND " + ColumnHelper.mapColumn("duedatemod", qualified) + "==0 )";
                // dueWithin is parsed with Integer.valueOf, so a non-numeric preference throws
                // NumberFormatException; with the default 14, the bound is the noon-based time 14
                // days ahead.
                selectionArgs.add(String.valueOf(DateUtils.toNoonEpochSeconds(DateUtils.getCalendarAfterDays(Integer.valueOf(dueWithin)).getTimeInMillis())));

                // Due by today, with a due-date modifier
                clause += " OR (" + ColumnHelper.mapColumn("duedate", qualified) + "<=CAST(? AS INTEGER)"
                        + " AND " + ColumnHelper.mapColumn("duedate", qualified) + "!=0"
                        + " AND " + ColumnHelper.mapColumn("duedatemod", qualified) + ">0 )";
                // Tasks with a nonzero duedatemod count only once due today or earlier, using <=
                // instead of the < of the previous term.
                selectionArgs.add(String.valueOf(DateUtils.toNoonEpochSeconds(DateUtils.getCalendarAfterDays(0).getTimeInMillis())));

                // Starred
                if (sharedPreferences.getBoolean("preference_hotlist_star", false)) {
                    clause += " OR " + ColumnHelper.mapColumn("star", qualified) + "=1 ";
                }

                if (sharedPreferences.getBoolean("preference_hotlist_next_action", false)) {
                    clause += " OR " + ColumnHelper.mapColumn("status", qualified) + "=1 ";
                }

                clause += " ) ";
                // Applies to the whole OR group; this bound is raw milliseconds divided by 1000
                // rather than a noon conversion, and a start date of 0 always passes.
                clause += " AND " + ColumnHelper.mapColumn("startdate", qualified) + "<=CAST(? AS INTEGER) ";
                selectionArgs.add(String.valueOf(DateUtils.getCalendarAfterDays(1).getTimeInMillis() / 1000));
            } else if (id == 1) {
                clause += " AND " + ColumnHelper.mapColumn("star", qualified) + "=1";
            } else if (id == 3) {
                clause += " AND " + ColumnHelper.mapColumn("added", qualified) + ">=CAST(? AS INTEGER)";

                // Dividing by 1000 turns milliseconds into seconds, the unit of the other bounds.
                selectionArgs.add(String.valueOf(DateUtils.getCalendarAfterWeeks(-1).getTimeInMillis() / 1000));
            } else if (id == 4) {
                clause += " AND " + ColumnHelper.mapColumn("completed", qualified) + ">=CAST(? AS INTEGER)";
                selectionArgs.add(String.valueOf(DateUtils.getCalendarAfterWeeks(-1).getTimeInMillis() / 1000));
            } else if (id == 5) {
                clause += " AND " + ColumnHelper.mapColumn("modified", qualified) + ">=CAST(? AS INTEGER)";
                selectionArgs.add(String.valueOf(DateUtils.getCalendarAfterWeeks(-1).getTimeInMillis() / 1000));
            }
        }
        return clause;
    }
}
