/*
 * Sort key on the "modified" column that passes qualified through to the column mapping, with no
 * condition. Unlike the other keys here, it is descending by default.
 */
package com.caltavex.mytoodle.sort.option;

import com.caltavex.mytoodle.provider.TasksContract;
import com.caltavex.mytoodle.sort.SortKey;

public class DateModifiedOrder implements SortKey {
    @Override
    public String getColumn(boolean qualified) {
        return TasksContract.ColumnHelper.mapColumn("modified", qualified);
    }

    @Override
    public String getCondition() {
        return null;
    }

    @Override
    public boolean isDescendingDefault() {
        return true;
    }
}
