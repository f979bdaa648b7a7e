/*
 * Sort key on the importance column, mapped through TasksContract.ColumnHelper. It is descending
 * by default and has no condition fragment.
 */
package com.caltavex.mytoodle.sort;

import com.caltavex.mytoodle.provider.TasksContract;

public class ImportanceSortSql implements SortKey {
	@Override
	public boolean isDescendingDefault() {
		return true;
	}

	@Override
	public String getCondition() {
		return null;
	}

	@Override
	public String getColumn(final boolean qualified) {
		return TasksContract.ColumnHelper.mapColumn("importance", qualified);
	}
}
