/*
 * Contract read by SortSettings, which turns each implementing key into one or two ORDER BY terms.
 */
package com.caltavex.mytoodle.sort;

/**
 * One ORDER BY term of a sort: its column, an optional condition that marks rows without a value
 * (they go last in the natural order), and whether the natural order is descending.
 */
public interface SortKey {
	String getColumn(final boolean qualified);
	String getCondition();
	boolean isDescendingDefault();
}
