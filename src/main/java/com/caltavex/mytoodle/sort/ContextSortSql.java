/*
 * Sort key on context_name, mapped by TasksContract.ColumnHelper with or without table
 * qualification. It is ascending by default, and its condition fragment is "is null".
 */
package com.caltavex.mytoodle.sort;

import com.caltavex.mytoodle.provider.TasksContract;

public class ContextSortSql implements SortKey {
	@Override
	public boolean isDescendingDefault() {
		return false;
	}

	@Override
	public String getCondition() {
		return "is null";
	}

	@Override
	public String getColumn(final boolean qualified) {
		return TasksContract.ColumnHelper.mapColumn("context_name", qualified);
	}
}
