/*
 * Sort key on folder_ord, mapped through TasksContract.ColumnHelper. It is ascending by default,
 * with the condition fragment "is null".
 */
package com.caltavex.mytoodle.sort;

import com.caltavex.mytoodle.provider.TasksContract;

public class FolderSortSql implements SortKey {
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
		return TasksContract.ColumnHelper.mapColumn("folder_ord", qualified);
	}
}
