/*
 * Sort key that orders by the mapped title column wrapped in LOWER, so "apple" sorts before
 * "Banana". It has no condition and is ascending by default.
 */
package com.caltavex.mytoodle.sort.option;

import com.caltavex.mytoodle.provider.TasksContract;
import com.caltavex.mytoodle.sort.SortKey;

public class TitleOrder implements SortKey {
    @Override
    public String getColumn(boolean qualified) {
        return "LOWER(" + TasksContract.ColumnHelper.mapColumn("title", qualified) + ")";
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
