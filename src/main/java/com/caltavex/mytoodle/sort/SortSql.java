/*
 * Helpers shared by the section indexers' compareRows and by SortSettings. Each inherited getter
 * saves the cursor position through moveToParent, reads one column, and then moves back, so
 * callers find the cursor where they left it.
 */
package com.caltavex.mytoodle.sort;

import android.database.Cursor;

/**
 * Row readers for the section indexers and the CASE suffix of the ORDER BY terms. With inherited
 * set (the indented list), a subtask reads its parent's value, so it falls in the section of the
 * parent it is listed under.
 */
public class SortSql {
	public static String getInheritedString(final Cursor cursor, final int col, final boolean inherited) {
		int pos = moveToParent(cursor, inherited);
		String value = cursor.getString(col);
		cursor.moveToPosition(pos);
		return value;
	}

	public static int getInheritedInt(final Cursor cursor, final int col, final boolean inherited) {
		int pos = moveToParent(cursor, inherited);
		int value = cursor.getInt(col);
		cursor.moveToPosition(pos);
		return value;
	}

	public static long getInheritedLong(final Cursor cursor, final int col, final boolean inherited) {
		int pos = moveToParent(cursor, inherited);
		long value = cursor.getLong(col);
		cursor.moveToPosition(pos);
		return value;
	}

	/**
	 * Moves back to the row of the current row's parent, which precedes its subtasks, and returns
	 * the starting position. A row without a parent row stays where it is.
	 */
	private static int moveToParent(final Cursor cursor, final boolean inherited) {
		int pos = cursor.getPosition();
		if (inherited) {
			long parent = cursor.getLong(cursor.getColumnIndex("parent"));
			int idCol = cursor.getColumnIndex("serverid");
			if (parent != 0) {
				// Walks upward one row at a time until a serverid equals the parent value, so a
				// parent listed above the subtask is found without scanning the rows below.
				while (cursor.moveToPrevious() && cursor.getLong(idCol) != parent)
					;
				// Running off the top means no earlier row has that serverid, so the cursor
				// returns to the start and the row reads its own value.
				if (cursor.isBeforeFirst())
					cursor.moveToPosition(pos);
			}
		}
		return pos;
	}

	/**
	 * Ends "case when column condition": rows meeting the condition sort last when ascending and
	 * first otherwise.
	 */
	public static String caseSuffix(final boolean ascending) {
		// The CASE term carries no direction, so SQL's default ascending order puts the 1s after
		// the 0s. When ascending, the rows that match the condition get 1 and land last.
		return ascending ? " then 1 else 0 end" : " then 0 else 1 end";
	}
}
