/*
 * Builds a SQL WHERE fragment step by step. Each static method takes the filter so far, appends an
 * " AND ..." clause when its option calls for one, and returns the longer string. It also adds
 * bind values to filterValues in the same order as the ? placeholders it writes. Callers pass the
 * same list through every call, so the order of calls fixes the order of bind values. Every column
 * name goes through TasksContract.ColumnHelper.mapColumn with the subquery flag.
 */
package com.caltavex.mytoodle;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.caltavex.mytoodle.provider.TasksContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Helps build SQL filter statements based on the user specified filter.
 */
public class TaskFilterBuilder {
    public static String appendStatusFilter(String filter, List<String> filterValues, boolean showCompletedAndDeleted, boolean subquery) {
        if (!showCompletedAndDeleted) {
            // Rows with a status of 4 or above are excluded.
            filter += " AND " + TasksContract.ColumnHelper.mapColumn("status", subquery) + " < 4";
        }

        return filter;
    }

    public static String appendPriorityFilter(String filter, List<String> filterValues, boolean showNegativePriority, boolean subquery) {
        if (!showNegativePriority) {
            // Filter any negative priority tasks.
            filter += " AND " + TasksContract.ColumnHelper.mapColumn("priority", subquery) + " !=-1 ";
        }
        return filter;
    }

    public static String appendDateFilter(String filter, List<String> filterValues, boolean showFutureTasks, int monthsAhead, boolean subquery) {
        // Cut-offs are Unix seconds taken from DateUtils calendars and bound as strings, with CAST
        // turning them into integers for comparison. Three values are added, matching the three
        // placeholders in order.
        if (!showFutureTasks) {
            // Only show current and overdue.
            filter += " AND " + TasksContract.ColumnHelper.mapColumn("startdate", subquery) + "<=CAST(? AS INTEGER) ";
            filterValues.add(String.valueOf(DateUtils.getCalendarAfterDays(1).getTimeInMillis() / 1000));
            // Limit the due date by the given look-ahead, in months (the account's hidemonths).
            filter += " AND " + TasksContract.ColumnHelper.mapColumn("duedate", subquery) + "<=CAST(? AS INTEGER) ";
            filterValues.add(String.valueOf(DateUtils.getCalendarAfterMonths(monthsAhead).getTimeInMillis() / 1000));
            // Tasks with a due date modifier are only shown when due within a week.
            filter += " AND ( " + TasksContract.ColumnHelper.mapColumn("duedatemod", subquery) + "=0 or " + TasksContract.ColumnHelper.mapColumn("duedate", subquery) + "<=CAST(? AS INTEGER) ) ";
            filterValues.add(String.valueOf(DateUtils.getCalendarAfterWeeks(1).getTimeInMillis() / 1000));
        }

        return filter;
    }

    public static String appendCompletedFilter(String filter, List<String> filterValues, String completed, boolean subquery) {
        // "Show Recent" keeps open tasks and those completed since the cut-off from
        // getCalendarAfterWeeks(-1). "Show All" keeps rows whose completed value is 0 or more. Any
        // other value, including null or "Hide All", keeps only open tasks.
        if ("Show Recent".equals(completed)) {
            // Only show recently completed.
            filter += " AND (" + TasksContract.ColumnHelper.mapColumn("completed", subquery) + "=0 or " + TasksContract.ColumnHelper.mapColumn("completed", subquery) + ">=CAST(? AS INTEGER))";
            filterValues.add(String.valueOf(DateUtils.getCalendarAfterWeeks(-1).getTimeInMillis() / 1000));
        } else if ("Show All".equals(completed)) {
            filter += " AND (" + TasksContract.ColumnHelper.mapColumn("completed", subquery) + ">=0 ) ";
        } else {
            // Hide completed
            filter += " AND " + TasksContract.ColumnHelper.mapColumn("completed", subquery) + "=0 AND completed=0 ";
        }

        return filter;
    }

    public static String appendContextFilter(String filter, List<String> filterValues, String contextList, boolean subquery) {
        // Filter contexts
        if (!Strings.isNullOrEmpty(contextList)) {
            List<String> placeHolders = new ArrayList<String>();
            // Values are split on commas without trimming, with one placeholder each: "Home,Work"
            // gives "IN (?,?)" bound to "Home" and "Work". A null or empty list adds nothing.
            for (String value : Splitter.on(",").split(contextList)) {
                placeHolders.add("?");
                filterValues.add(value);
            }
            filter += " AND " + TasksContract.ColumnHelper.mapColumn("context", subquery) + " IN (" + Joiner.on(",")
                    .join(placeHolders) + ")";
        }
        return filter;
    }

    public static String appendTagFilter(String filter, List<String> filterValues, String tagList, boolean subquery) {
        // Filter tags -- tricky "in" and "like"
        if (!Strings.isNullOrEmpty(tagList)) {
            List<String> placeHolders = new ArrayList<String>();
            // Each tag adds four LIKE tests for its place in a ", "-separated tag column: in the
            // middle, first, last, or alone. "No Tag" instead matches an empty column and binds
            // nothing. For "a,No Tag" the clause joins five terms with OR and binds four values.
            for (String value : Splitter.on(",").split(tagList)) {
                if (value.equals("No Tag")) {
                    placeHolders.add(TasksContract.ColumnHelper.mapColumn("tag", subquery) + " =''");
                } else {
                    placeHolders.add(TasksContract.ColumnHelper.mapColumn("tag", subquery) + " LIKE ?");
                    placeHolders.add(TasksContract.ColumnHelper.mapColumn("tag", subquery) + " LIKE ?");
                    placeHolders.add(TasksContract.ColumnHelper.mapColumn("tag", subquery) + " LIKE ?");
                    placeHolders.add(TasksContract.ColumnHelper.mapColumn("tag", subquery) + " LIKE ?");
                    filterValues.add("%, " + value + ",%");
                    filterValues.add(value + ",%");
                    filterValues.add("%, " + value);
                    filterValues.add(value);
                }
            }
            filter += " AND (" + Joiner.on(" OR ").join(placeHolders) + ")";
        }
        return filter;
    }
}
