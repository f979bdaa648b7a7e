/*
 * Reads a folder's display options for the task list from the private "show_preference" file in
 * one call to load. Each option is read through PreferenceHelper with the folder title as scope
 * and a fixed default, and is then available only through getters.
 */
package com.caltavex.mytoodle;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Convenience to load show preferences.
 */
public class ShowPreferences {
    private String showRecentlyCompleted;
    private boolean showNegativePriority;
    private boolean showFuture;
    private boolean showDeferred;
    private String subtaskDisplay;
    private String contextFilter;
    private String tagFilter;

    public static ShowPreferences load(Context context, String folderTitle) {
        SharedPreferences showPrefs = context.getSharedPreferences("show_preference", Context.MODE_PRIVATE);
        ShowPreferences prefs = new ShowPreferences();
        // Defaults when a key is absent: completed tasks use "Hide All", the three flags are
        // false, and the context and tag filters are empty strings, which TaskFilterBuilder's
        // context and tag methods skip.
        prefs.showRecentlyCompleted = PreferenceHelper.getScopedString(showPrefs, "preference_show_recently_completed_tasks_v2", folderTitle, "Hide All");
        prefs.showNegativePriority = PreferenceHelper.getScopedBoolean(showPrefs, "preference_show_negative_priority_tasks", folderTitle, false);
        prefs.showFuture = PreferenceHelper.getScopedBoolean(showPrefs, "preference_show_future_tasks", folderTitle, false);
        prefs.showDeferred = PreferenceHelper.getScopedBoolean(showPrefs, "preference_show_deferred_tasks", folderTitle, false);
        prefs.contextFilter = PreferenceHelper.getScopedString(showPrefs, "preference_show_context", folderTitle, "");
        prefs.tagFilter = PreferenceHelper.getScopedString(showPrefs, "preference_show_tag", folderTitle, "");

        // Subtask display is read only when the default preferences hold a positive
        // "preference_pro" value; otherwise it is "Inline" regardless of what is stored.
        if (PreferenceManager.getDefaultSharedPreferences(context).getInt("preference_pro", 0) > 0) {
            prefs.subtaskDisplay = PreferenceHelper.getScopedString(showPrefs, "preference_show_subtasks", folderTitle, "Inline");
        } else {
            prefs.subtaskDisplay = "Inline";
        }

        return prefs;
    }

    public String getShowRecentlyCompleted() {
        return showRecentlyCompleted;
    }

    public boolean isShowNegativePriority() {
        return showNegativePriority;
    }

    public boolean isShowFuture() {
        return showFuture;
    }

    public boolean isShowDeferred() {
        return showDeferred;
    }

    public String getSubtaskDisplay() {
        return subtaskDisplay;
    }

    public boolean isIndented() {
        // Exact, case-sensitive match; a null subtaskDisplay yields false.
        return "Indented".equals(subtaskDisplay);
    }

    public String getContextFilter() {
        return contextFilter;
    }

    public String getTagFilter() {
        return tagFilter;
    }
}
