/*
 * Sort key on the added column, mapped through TasksContract.ColumnHelper. It is ascending by
 * default, and getCondition returns null, so it adds no condition fragment.
 */
package com.caltavex.mytoodle.sort;

import com.caltavex.mytoodle.provider.TasksContract;

public class DateAddedSortSql implements SortKey {
	@Override
	public boolean isDescendingDefault() {
		return false;
	}

	@Override
	public String getCondition() {
		return null;
	}

	@Override
	public String getColumn(final boolean qualified) {
		return TasksContract.ColumnHelper.mapColumn("added", qualified);
	}
}
