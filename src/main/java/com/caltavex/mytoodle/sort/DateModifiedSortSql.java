/*
 * Sort key on the modified column, mapped through TasksContract.ColumnHelper. Unlike the added key
 * it is descending by default, and it has no condition fragment.
 */
package com.caltavex.mytoodle.sort;

import com.caltavex.mytoodle.provider.TasksContract;

public class DateModifiedSortSql implements SortKey {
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
		return TasksContract.ColumnHelper.mapColumn("modified", qualified);
	}
}
