/*
 * Sort key on duedate, ascending by default, with the condition fragment "=0". 0 is the value
 * DueDateSort treats as no due date.
 */
package com.caltavex.mytoodle.sort;

import com.caltavex.mytoodle.provider.TasksContract;

public class DueDateSortSql implements SortKey {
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
		return TasksContract.ColumnHelper.mapColumn("duedate", qualified);
	}
}
