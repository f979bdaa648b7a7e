/*
 * Sort key on duetime, mapped through TasksContract.ColumnHelper. It is ascending by default, with
 * the condition fragment "=0".
 */
package com.caltavex.mytoodle.sort;

import com.caltavex.mytoodle.provider.TasksContract;

public class DueTimeSortSql implements SortKey {
	@Override
	public boolean isDescendingDefault() {
		return false;
	}

	@Override
	public String getCondition() {
		return "=0";
	}

	@Override
	public String getColumn(final boolean qualified) {
		return TasksContract.ColumnHelper.mapColumn("duetime", qualified);
	}
}
