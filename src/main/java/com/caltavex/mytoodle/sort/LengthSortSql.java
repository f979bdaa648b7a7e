/*
 * Supplies the length column as a SortKey, ascending by default, with a zero test that
 * SortSettings wraps in a CASE term ahead of the column.
 */
package com.caltavex.mytoodle.sort;

import com.caltavex.mytoodle.provider.TasksContract;

public class LengthSortSql implements SortKey {
    @Override
    public String getColumn(boolean qualified) {
        return TasksContract.ColumnHelper.mapColumn("length", qualified);
    }

    @Override
    public String getCondition() {
        // Used as "case when <column> =0 ...", which singles out tasks whose length is zero.
        return "=0";
    }

    @Override
    public boolean isDescendingDefault() {
        return false;
    }
}
