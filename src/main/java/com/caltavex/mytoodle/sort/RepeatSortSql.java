package com.caltavex.mytoodle.sort;

import com.caltavex.mytoodle.provider.TasksContract;

public class RepeatSortSql implements SortKey {
    @Override
    public String getColumn(boolean includeFolder) {
        return TasksContract.ColumnHelper.mapColumn("repeat", includeFolder);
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
