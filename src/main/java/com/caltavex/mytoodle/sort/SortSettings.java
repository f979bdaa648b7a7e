/*
 * Loads three sort titles and their direction flags, either from scoped preferences or from a
 * widget's arguments. It turns them into one SQL ORDER BY string through SortFactory.orderFor and
 * SortSql.caseSuffix. load and of fill the arrays; getOrderBy, getSortName and isReversed only
 * read them.
 */
package com.caltavex.mytoodle.sort;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.caltavex.mytoodle.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The three sort keys of a view, from "sort_preference" scoped by the view's name. As in the
 * notes' SortSettings, reversed holds the ascending flag the sorts take: true unless the key's
 * reverse box is ticked.
 */
public class SortSettings {
	private static final String[] keys = { "preference_sort_first", "preference_sort_second", "preference_sort_third" };
	/**
	 * Fallback titles for a key with no saved value under the scope, matched to keys by index.
	 */
	private static final String[] defaults = { "Importance", "Auto", "Auto" };

	private String[] sortNames = new String[3];
	private boolean[] reversed = new boolean[3];

	public static SortSettings load(Context context, String scope) {
		SortSettings settings = new SortSettings();
		SharedPreferences prefs = context.getSharedPreferences("sort_preference", Context.MODE_PRIVATE);
		for (int i = 0; i < 3; i++) {
			settings.sortNames[i] = PreferenceHelper.getScopedString(prefs, keys[i], scope, defaults[i]);
			// The stored flag marks a ticked reverse box, so it is negated: an unset or false box
			// gives true, which means ascending.
			settings.reversed[i] = !PreferenceHelper.getScopedBoolean(prefs, keys[i] + "_reverse", scope, false);
		}
		return settings;
	}

	/**
	 * A widget's three keys, each in its own direction (widgets have no reverse boxes).
	 */
	public static SortSettings of(String first, String second, String third) {
		SortSettings settings = new SortSettings();
		settings.sortNames = new String[] { first, second, third };
		settings.reversed = new boolean[] { true, true, true };
		return settings;
	}

	/**
	 * Each key's terms in turn; a term with a condition is preceded by a CASE that moves the rows
	 * without a value to the end (to the front when reversed).
	 */
	public String getOrderBy(Context context) {
		List<String> clauses = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			for (SortKey key : SortFactory.orderFor(sortNames[i])) {
				if (key.getCondition() != null)
					clauses.add("case when " + key.getColumn(false) + " " + key.getCondition() + SortSql.caseSuffix(reversed[i]));
				// DESC results when the key's natural direction equals the flag. Priority
				// (descending default) with flag true gives DESC, while Length with flag true
				// gives ASC.
				clauses.add(key.getColumn(false) + (key.isDescendingDefault() == reversed[i] ? " DESC" : " ASC"));
			}
		}
		// Terms are joined with commas and no spaces, for example for Status: case when <column>
		// =0 then 1 else 0 end,<column> ASC.
		return TextUtils.join(",", clauses);
	}

	public String getSortName(int index) {
		return sortNames[index];
	}

	public boolean isReversed(int index) {
		return reversed[index];
	}
}
