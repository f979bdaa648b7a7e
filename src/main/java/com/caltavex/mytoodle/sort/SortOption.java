/*
 * Contract for one task-list sort mode. Beyond the SectionIndexer methods, an implementation gives
 * a label for each section position and meta text for each task row. bindCursor attaches the task
 * cursor, with a flag for indented rows.
 */
package com.caltavex.mytoodle.sort;

import android.content.Context;
import android.database.Cursor;
import android.widget.SectionIndexer;

import com.caltavex.mytoodle.SpanInfo;
import com.caltavex.mytoodle.provider.TaskWrapper;

public interface SortOption extends SectionIndexer {
	String getLabel(final int position);
	SpanInfo getMeta(final Context cxt, final TaskWrapper task, final Boolean completed);
	void bindCursor(final Cursor cursor, final boolean indented);
}
