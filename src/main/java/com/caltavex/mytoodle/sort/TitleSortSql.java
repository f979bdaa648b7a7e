/*
 * Sort key on title wrapped in SQL LOWER(), so titles sort without regard to letter case. It is
 * ascending by default and has no condition fragment.
 */
package com.caltavex.mytoodle.sort;

import com.caltavex.mytoodle.provider.TasksContract;

public class TitleSortSql implements com.caltavex.mytoodle.sort.SortKey {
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
		return "LOWER(" + TasksContract.ColumnHelper.mapColumn("title", qualified) + ")";
	}
}
