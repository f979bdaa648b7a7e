/*
 * Orders by timer_total, ascending by default, the same column TimerSort groups on. A zero total
 * is caught by the CASE term.
 */
package com.caltavex.mytoodle.sort;

import com.caltavex.mytoodle.provider.TasksContract;

public class TimerSortSql implements SortKey {
    @Override
    public String getColumn(boolean qualified) {
        return TasksContract.ColumnHelper.mapColumn("timer_total", qualified);
    }

    @Override
    public String getCondition() {
        // Tasks without time on their timer go after the others.
        return "=0";
    }

    @Override
    public boolean isDescendingDefault() {
        return false;
    }
}
