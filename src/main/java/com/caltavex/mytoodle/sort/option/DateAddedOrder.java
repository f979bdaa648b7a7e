/*
 * Sort key on the "added" column, mapped unqualified whatever qualified says, with no condition
 * and ascending by default.
 */
package com.caltavex.mytoodle.sort.option;

import com.caltavex.mytoodle.provider.TasksContract;
import com.caltavex.mytoodle.sort.SortKey;

public class DateAddedOrder implements SortKey {
    @Override
    public String getColumn(boolean qualified) {
        return TasksContract.ColumnHelper.mapColumn("added", false);
    }

    @Override
    public String getCondition() {
        return null;
    }

    @Override
    public boolean isDescendingDefault() {
        return false;
    }
}
