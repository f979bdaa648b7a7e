package com.caltavex.mytoodle.sort;

import com.caltavex.mytoodle.provider.TasksContract;

public class LocationSortSql implements SortKey {
    @Override
    public String getColumn(boolean includeFolder) {
        return TasksContract.ColumnHelper.mapColumn("location_name", includeFolder);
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
