/*
 * Sorts by location name, ascending by default. Its null test lets SortSettings emit a CASE term
 * ahead of the column, so tasks with no location gather at one end.
 */
package com.caltavex.mytoodle.sort;

import com.caltavex.mytoodle.provider.TasksContract;

public class LocationSortSql implements SortKey {
    @Override
    public String getColumn(boolean qualified) {
        return TasksContract.ColumnHelper.mapColumn("location_name", qualified);
    }

    @Override
    public String getCondition() {
        // Emitted as "case when <column> is null ...", which separates tasks without a location.
        return "is null";
    }

    @Override
    public boolean isDescendingDefault() {
        return false;
    }
}
