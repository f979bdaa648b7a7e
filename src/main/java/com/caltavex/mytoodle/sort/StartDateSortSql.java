/*
 * Orders by startdate, ascending by default. Its zero test lets SortSettings put tasks without a
 * start date after the dated ones when ascending.
 */
package com.caltavex.mytoodle.sort;

import com.caltavex.mytoodle.provider.TasksContract;

public class StartDateSortSql implements SortKey {
	@Override
	public boolean isDescendingDefault() {
		return false;
	}

	@Override
	public String getCondition() {
		// A zero start date means none, as for the due date.
		return "=0";
	}

	@Override
	public String getColumn(final boolean qualified) {
		return TasksContract.ColumnHelper.mapColumn("startdate", qualified);
	}
}
