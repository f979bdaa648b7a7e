/*
 * Sorts on the repeat column, ascending by default. Its LIKE '' condition lets SortSettings place
 * tasks with an empty repeat string at one end through a CASE term.
 */
package com.caltavex.mytoodle.sort;

import com.caltavex.mytoodle.provider.TasksContract;

public class RepeatSortSql implements SortKey {
    @Override
    public String getColumn(boolean qualified) {
        return TasksContract.ColumnHelper.mapColumn("repeat", qualified);
    }

    @Override
    public String getCondition() {
        // Matches an empty repeat string. In SQL, a null value does not match LIKE ''.
        return "LIKE ''";
    }

    @Override
    public boolean isDescendingDefault() {
        return false;
    }
}
