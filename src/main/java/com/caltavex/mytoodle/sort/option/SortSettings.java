package com.caltavex.mytoodle.sort.option;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.caltavex.mytoodle.PreferenceHelper;
import com.caltavex.mytoodle.sort.SortKey;
import com.caltavex.mytoodle.sort.SortSql;

import java.util.ArrayList;
import java.util.List;

/**
 * Sort Notes preference key:
 *   preference_key, Alphabetical, as String
 *   preference_reverse, false, as boolean
 */
public class SortSettings {

    /**
     * One slot each, so only a single sort key is stored and applied.
     */
    private String[] sortKeys = new String[1];
    private SortKey[] orders = new SortKey[1];
    private boolean[] reversed = new boolean[1];

    /**
     * @param context For loading preferences
     */
    public static SortSettings load(Context context, String scope) {
        SortSettings settings = new SortSettings();
        // Settings live in the private "sort_notes_preference" file, keyed per scope. A missing
        // key falls back to "Alphabetical".
        SharedPreferences prefs = context.getSharedPreferences("sort_notes_preference", Context.MODE_PRIVATE);
        settings.sortKeys[0] = PreferenceHelper.getScopedString(prefs, "preference_key",
                scope, "Alphabetical");
        // The order is derived from the key string, so the key must match a title that SortFactory
        // knows. Any other title falls back to title order.
        settings.orders[0] = SortFactory.orderFor(settings.sortKeys[0]);
        // As in the tasks' SortSettings, reversed holds the ascending flag that SortFactory.sortFor
        // and caseSuffix take: true unless the reverse box is ticked.
        settings.reversed[0] = !PreferenceHelper.getScopedBoolean(prefs, "preference_reverse",
                scope, false);
        // Preference key is typically something like, "Alphabetical", "Date Modified", etc.

        return settings;
    }

    /** 
     * @return The sql section for sorting/ordering records
     */
    public String toSql() {
        return buildSql(orders, reversed);
    }

    /**
     * A key with a condition yields two clauses; for FolderOrder that is "case when folder_ord is
     * null<suffix>,folder_ord". A null entry adds nothing, and with no clauses the result is
     * empty.
     */
    private String buildSql(SortKey[] orders, boolean[] reversed) {
        List<String> clauses = new ArrayList<String>();
        
        // The loop bound of 1 matches the single-slot arrays.
        for (int i = 0; i < 1; i++) {
            if (orders[i] == null) continue;
            if (orders[i].getCondition() != null) {
                clauses.add("case when " +
                            orders[i].getColumn(false) +
                            " " + orders[i].getCondition() + SortSql.caseSuffix(reversed[i]));
            }
            clauses.add(orders[i].getColumn(false));
        }
        
        return TextUtils.join(",", clauses.toArray());
    }

    public String getKey(int index) {
        return sortKeys[index];
    }

    public boolean isReversed(int index) {
        return reversed[index];
    }
}
