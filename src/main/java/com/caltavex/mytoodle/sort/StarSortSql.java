/*
 * Orders by the star column with no CASE term. With its descending default, SortSettings emits
 * DESC for an unreversed key.
 */
package com.caltavex.mytoodle.sort;

import com.caltavex.mytoodle.provider.TasksContract;

public class StarSortSql implements SortKey {
    @Override
    public String getColumn(boolean qualified) {
        return TasksContract.ColumnHelper.mapColumn("star", qualified);
    }

    @Override
    public String getCondition() {
        return null;
    }

    @Override
    public boolean isDescendingDefault() {
        // Starred tasks (1) first.
        return true;
    }
}
