/*
 * Turns a sort title into two matched objects: createSort returns the section indexer that labels
 * and groups rows in the list, and orderFor returns the keys SortSettings turns into ORDER BY
 * terms. The two chains must list the same titles in step, or a title would group rows one way
 * while the query orders them another.
 */
package com.caltavex.mytoodle.sort;

import android.content.Context;

/**
 * Maps a sort title from the sort settings to its section grouping and to its ORDER BY terms.
 * Unknown titles, "Auto" among them, fall back to alphabetical, as the notes' SortFactory does.
 */
public class SortFactory {

	public static SortOption createSort(Context ctx, String title, boolean ascending) {
		if ("Importance".equals(title))
			return new ImportanceSort(ascending);
		if ("Due Date".equals(title))
			return new DueDateSort(ascending);
		if ("Start Date".equals(title))
			return new StartDateSort(ascending);
		// Date Added, Date Modified and the fallback take no direction argument, unlike the
		// others.
		if ("Date Added".equals(title))
			return new DateAddedSort();
		if ("Date Modified".equals(title))
			return new DateModifiedSort();
		if ("Folder".equals(title))
			return new FolderSort(ctx, ascending);
		if ("Context".equals(title))
			return new ContextSort(ctx, ascending);
		if ("Goal".equals(title))
			return new GoalSort(ctx, ascending);
		if ("Location".equals(title))
			return new LocationSort(ctx, ascending);
		if ("Priority".equals(title))
			return new PrioritySort(ctx, ascending);
		if ("Length".equals(title))
			return new LengthSort(ascending);
		if ("Repeat".equals(title))
			return new RepeatSort(ctx, ascending);
		if ("Star".equals(title))
			return new StarSort(ascending);
		if ("Status".equals(title))
			return new StatusSort(ctx, ascending);
		if ("Tag".equals(title))
			return new TagSort(ctx, ascending);
		if ("Timer".equals(title))
			return new TimerSort(ascending);
		// A null title also ends here, since equals on a literal returns false for null.
		return new AlphabeticalSort();
	}

	/**
	 * Most titles give one key. SortSettings walks the returned array in order, and each element
	 * becomes its own ORDER BY term.
	 */
	public static SortKey[] orderFor(String title) {
		if ("Importance".equals(title))
			return new SortKey[] { new ImportanceSortSql() };
		// Due Date orders by date and then by time, so tasks due on the same day follow their due
		// time.
		if ("Due Date".equals(title))
			return new SortKey[] { new DueDateSortSql(), new DueTimeSortSql() };
		if ("Start Date".equals(title))
			return new SortKey[] { new StartDateSortSql() };
		if ("Date Added".equals(title))
			return new SortKey[] { new DateAddedSortSql() };
		if ("Date Modified".equals(title))
			return new SortKey[] { new DateModifiedSortSql() };
		if ("Folder".equals(title))
			return new SortKey[] { new FolderSortSql() };
		if ("Context".equals(title))
			return new SortKey[] { new ContextSortSql() };
		if ("Goal".equals(title))
			return new SortKey[] { new GoalSortSql() };
		if ("Location".equals(title))
			return new SortKey[] { new LocationSortSql() };
		if ("Priority".equals(title))
			return new SortKey[] { new PrioritySortSql() };
		if ("Length".equals(title))
			return new SortKey[] { new LengthSortSql() };
		if ("Repeat".equals(title))
			return new SortKey[] { new RepeatSortSql() };
		if ("Star".equals(title))
			return new SortKey[] { new StarSortSql() };
		if ("Status".equals(title))
			return new SortKey[] { new StatusSortSql() };
		if ("Tag".equals(title))
			return new SortKey[] { new TagSortSql() };
		if ("Timer".equals(title))
			return new SortKey[] { new TimerSortSql() };
		// This fallback key pairs with the AlphabeticalSort that createSort falls back to.
		return new SortKey[] { new TitleSortSql() };
	}
}
