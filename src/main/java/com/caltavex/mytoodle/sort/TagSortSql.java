/*
 * Orders by the lower-cased tag list, ascending by default, so tasks with the same first tag sort
 * together. The CASE term tests for an empty list.
 */
package com.caltavex.mytoodle.sort;

import com.caltavex.mytoodle.provider.TasksContract;

public class TagSortSql implements SortKey {
    @Override
    public String getColumn(boolean qualified) {
        // Lower-cased, as TagSort orders its sections whatever the case.
        return "LOWER(" + TasksContract.ColumnHelper.mapColumn("tag", qualified) + ")";
    }

    @Override
    public String getCondition() {
        // Untagged tasks hold an empty tag list; they go after the others.
        return "=''";
    }

    @Override
    public boolean isDescendingDefault() {
        return false;
    }
}
