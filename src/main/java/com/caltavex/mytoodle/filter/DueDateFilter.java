/*
 * Turns a due-date choice into SQL: the id given to setId picks one of eight cases in
 * describeFilter, each appending conditions to clause and pushing its day bounds onto
 * selectionArgs in placeholder order. Bounds come from DateUtils.getCalendarAfterDays for an
 * offset in days, converted to epoch seconds by toNoonEpochSeconds, so the ranges move with the
 * current day. An id of -1, or any id outside 0 to 7, leaves the clause as it was.
 */
package com.caltavex.mytoodle.filter;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;

import com.caltavex.mytoodle.DateUtils;
import com.caltavex.mytoodle.adapter.DueFilterAdapter;
import com.caltavex.mytoodle.provider.TasksContract.ColumnHelper;

import java.util.ArrayList;

public class DueDateFilter implements FilterItem {
    /**
     * Chosen case from the due-filter spinner; -1 means no date restriction.
     */
    private long id;

    @Override
    public String toString() {
        return "Due-Date";
    }

    @Override
    public ArrayAdapter<? extends com.caltavex.mytoodle.ListItem> createAdapter(Context context, int rowLayout, boolean showBadge) {
        return new DueFilterAdapter(context, rowLayout, DueFilterAdapter.showAll, showBadge);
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
            if (id == 0) {
                // Case 0 keeps only tasks whose due date is 0, the value the other cases exclude
                // with !=0.
                clause += " and " + ColumnHelper.mapColumn("duedate", qualified) + "=0";
            } else if (id == 1) {
                // Case 1 tests the start date, not the due date: a nonzero start below the bound
                // for one day ahead.
                clause += " and " + ColumnHelper.mapColumn("startdate", qualified) + "!=0";
                clause += " and " + ColumnHelper.mapColumn("startdate", qualified) + "<CAST(? AS INTEGER)";
                // Arguments are strings; CAST(? AS INTEGER) makes the comparison with the stored
                // seconds numeric.
                selectionArgs.add(String.valueOf(DateUtils.toNoonEpochSeconds(DateUtils.getCalendarAfterDays(1).getTimeInMillis())));
            } else if (id == 2) {
                // Case 2 keeps due dates below today's bound; the !=0 test matters because 0 is
                // below every bound and would otherwise pull in tasks with no due date.
                clause += " and " + ColumnHelper.mapColumn("duedate", qualified) + "!=0";
                clause += " and " + ColumnHelper.mapColumn("duedate", qualified) + "<CAST(? AS INTEGER)";
                selectionArgs.add(String.valueOf(DateUtils.toNoonEpochSeconds(DateUtils.getCalendarAfterDays(0).getTimeInMillis())));
            } else if (id == 3) {
                // Cases 3 to 7 share one shape, a half-open range [start, end) between two day
                // offsets, with start added before end to match the placeholder order; case 3
                // spans offsets 0 to 1.
                clause += " and " + ColumnHelper.mapColumn("duedate", qualified) + "!=0";
                clause += " and " + ColumnHelper.mapColumn("duedate", qualified) + ">=CAST(? AS INTEGER)";
                clause += " and " + ColumnHelper.mapColumn("duedate", qualified) + "<CAST(? AS INTEGER)";
                long startTime = DateUtils.toNoonEpochSeconds(DateUtils.getCalendarAfterDays(0).getTimeInMillis());
                long endTime = DateUtils.toNoonEpochSeconds(DateUtils.getCalendarAfterDays(1).getTimeInMillis());
                selectionArgs.add(String.valueOf(startTime));
                selectionArgs.add(String.valueOf(endTime));
            } else if (id == 4) {
                // Case 4 spans offsets 1 to 2, beginning where case 3 ends.
                clause += " and " + ColumnHelper.mapColumn("duedate", qualified) + "!=0";
                clause += " and " + ColumnHelper.mapColumn("duedate", qualified) + ">=CAST(? AS INTEGER)";
                clause += " and " + ColumnHelper.mapColumn("duedate", qualified) + "<CAST(? AS INTEGER)";
                long startTime = DateUtils.toNoonEpochSeconds(DateUtils.getCalendarAfterDays(1).getTimeInMillis());
                long endTime = DateUtils.toNoonEpochSeconds(DateUtils.getCalendarAfterDays(2).getTimeInMillis());
                selectionArgs.add(String.valueOf(startTime));
                selectionArgs.add(String.valueOf(endTime));
            } else if (id == 5) {
                // Case 5 spans offsets 0 to 7; because the ranges are closed on the left and open
                // on the right, case 6 (7 to 14) starts exactly here with no overlap.
                clause += " and " + ColumnHelper.mapColumn("duedate", qualified) + "!=0";
                clause += " and " + ColumnHelper.mapColumn("duedate", qualified) + ">=CAST(? AS INTEGER)";
                clause += " and " + ColumnHelper.mapColumn("duedate", qualified) + "<CAST(? AS INTEGER)";
                long startTime = DateUtils.toNoonEpochSeconds(DateUtils.getCalendarAfterDays(0).getTimeInMillis());
                long endTime = DateUtils.toNoonEpochSeconds(DateUtils.getCalendarAfterDays(7).getTimeInMillis());
                selectionArgs.add(String.valueOf(startTime));
                selectionArgs.add(String.valueOf(endTime));
            } else if (id == 6) {
                clause += " and " + ColumnHelper.mapColumn("duedate", qualified) + "!=0";
                clause += " and " + ColumnHelper.mapColumn("duedate", qualified) + ">=CAST(? AS INTEGER)";
                clause += " and " + ColumnHelper.mapColumn("duedate", qualified) + "<CAST(? AS INTEGER)";
                long startTime = DateUtils.toNoonEpochSeconds(DateUtils.getCalendarAfterDays(7).getTimeInMillis());
                long endTime = DateUtils.toNoonEpochSeconds(DateUtils.getCalendarAfterDays(14).getTimeInMillis());
                selectionArgs.add(String.valueOf(startTime));
                selectionArgs.add(String.valueOf(endTime));
            } else if (id == 7) {
                // Case 7 spans offsets 0 to 30.
                clause += " and " + ColumnHelper.mapColumn("duedate", qualified) + "!=0";
                clause += " and " + ColumnHelper.mapColumn("duedate", qualified) + ">=CAST(? AS INTEGER)";
                clause += " and " + ColumnHelper.mapColumn("duedate", qualified) + "<CAST(? AS INTEGER)";
                long startTime = DateUtils.toNoonEpochSeconds(DateUtils.getCalendarAfterDays(0).getTimeInMillis());
                long endTime = DateUtils.toNoonEpochSeconds(DateUtils.getCalendarAfterDays(30).getTimeInMillis());
                selectionArgs.add(String.valueOf(startTime));
                selectionArgs.add(String.valueOf(endTime));
            }
        }

        return clause;
    }
}
