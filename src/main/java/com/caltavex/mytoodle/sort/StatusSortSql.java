/*
 * Orders by the status column, ascending by default, with a zero test that SortSettings turns into
 * a CASE term ahead of the column.
 */
package com.caltavex.mytoodle.sort;

import com.caltavex.mytoodle.provider.TasksContract;

public class StatusSortSql implements SortKey {
    @Override
    public String getColumn(boolean qualified) {
        return TasksContract.ColumnHelper.mapColumn("status", qualified);
    }

    @Override
    public String getCondition() {
        // Status 0 ("None") goes after the others.
        return "=0";
    }

    @Override
    public boolean isDescendingDefault() {
        return false;
    }
}
