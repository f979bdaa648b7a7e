/*
 * Sorts on the priority column with no CASE term. Because its default is descending, SortSettings
 * emits DESC for an unreversed key, putting higher priority values first.
 */
package com.caltavex.mytoodle.sort;

import com.caltavex.mytoodle.provider.TasksContract;

public class PrioritySortSql implements SortKey {
    @Override
    public String getColumn(boolean qualified) {
        return TasksContract.ColumnHelper.mapColumn("priority", qualified);
    }

    @Override
    public String getCondition() {
        // There is no condition, so SortSettings emits only the column, with no case clause before
        // it.
        return null;
    }

    @Override
    public boolean isDescendingDefault() {
        // Priority reports descending as its default order.
        return true;
    }
}
