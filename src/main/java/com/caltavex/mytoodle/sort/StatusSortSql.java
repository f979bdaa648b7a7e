package com.caltavex.mytoodle.sort;

import com.caltavex.mytoodle.provider.TasksContract;

public class StatusSortSql implements SortKey {
    @Override
    public String getColumn(boolean includeFolder) {
        return TasksContract.ColumnHelper.mapColumn("status", includeFolder);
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
