/*
 * Builds and feeds the cursor for a task list. onCreateLoader shows the loading view and builds a
 * WHERE clause and one argument list from the base exclusions, the filters chosen by the current
 * folder and list settings, an optional search and a parent restriction, with the ORDER BY taken
 * from the list's sort settings. The static include helpers and displayLabel use the folder's name
 * and id to decide which general filters apply. onLoadFinished hides the loading view and hands
 * the cursor to the adapter; onLoaderReset detaches it.
 */
package com.caltavex.mytoodle;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.View;

import com.caltavex.mytoodle.filter.FilterItem;
import com.caltavex.mytoodle.provider.TasksContract;

import java.util.ArrayList;

/**
 * Handles updating the list when new data changes come in.
 */
public class TaskListLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
    private Context context;
    private CursorAdapter adapter;
    private String searchText;
    private ListSortManager listConfig;
    private View loadingView;
    /**
     * 0 means no parent task is selected.
     */
    private long parentId = 0;
    private SharedPreferences prefs;

    public TaskListLoaderCallbacks(Context context, CursorAdapter adapter, View loadingView, long currentParent, String searchText, ListSortManager listConfig) {
        this.context = context;
        this.adapter = adapter;
        this.loadingView = loadingView;
        this.parentId = currentParent;
        this.searchText = searchText;
        this.listConfig = listConfig;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        loadingView.setVisibility(View.VISIBLE);
        ArrayList<String> filterArguments = new ArrayList<>();
        // buildSelection runs first, so its arguments come before the search and parent arguments,
        // in the same order as their placeholders in the clause.
        String selection = buildSelection(filterArguments);
        if (searchText != null) {
            selection += " AND (title LIKE ? OR note LIKE ?)";
            filterArguments.add("%" + searchText + "%");
            filterArguments.add("%" + searchText + "%");
        }
        Uri uri = TasksContract.contentUri;
        String sortOrder = listConfig.getSortSettings().getOrderBy(context);
        // A nonzero parentId lists only that parent's subtasks. Otherwise parent=0 limits the list
        // to top-level tasks when the subtask display setting is "Hidden".
        if (parentId!=0) {
            selection+=" AND parent=? ";
            filterArguments.add(String.valueOf(parentId));
        } else {
            if ( listConfig.getStore().getSubtaskDisplay().equals("Hidden")) {
                selection+=" AND parent=0 ";
            }
        }
        return new CursorLoader(context, uri, null, selection, filterArguments.toArray(new String[]{}), sortOrder);
    }

    private String buildSelection(ArrayList<String> filterArguments) {
        String selection = "localdeleted=0";
        // This keeps only rows whose local_reassign_to is null or an empty string, and whose
        // local_shared_removeme is 0.
        selection += " AND (local_reassign_to IS NULL OR local_reassign_to = \"\")";
        selection += " AND local_shared_removeme =0";
        selection = TaskFilterBuilder.appendCompletedFilter(selection, filterArguments, displayLabel(listConfig.getFolder(), listConfig.getStore().getShowRecentlyCompleted()), listConfig.getStore().isIndented());
        // The hide-future setting is stored as a string and defaults to "6". Integer.valueOf
        // throws NumberFormatException if the stored value isn't an integer.
        selection = TaskFilterBuilder.appendDateFilter(selection, filterArguments, listConfig.getStore().isShowFuture(), Integer.valueOf(prefs.getString("preference_hide_future_tasks", String.valueOf(6))), listConfig.getStore().isIndented());
        if (includeContextFilter(listConfig.getFolder())  )
            selection = TaskFilterBuilder.appendContextFilter(selection, filterArguments, listConfig.getStore().getContextFilter(), listConfig.getStore().isIndented());
        if (includeStatusFilter(listConfig.getFolder()) )
            selection = TaskFilterBuilder.appendStatusFilter(selection, filterArguments, listConfig.getStore().isShowDeferred(), listConfig.getStore().isIndented());
        if (includePriorityFilter(listConfig.getFolder()) )
            selection = TaskFilterBuilder.appendPriorityFilter(selection, filterArguments, listConfig.getStore().isShowNegativePriority(), listConfig.getStore().isIndented());
        if (includeTagFilter(listConfig.getFolder()))
            selection = TaskFilterBuilder.appendTagFilter(selection, filterArguments, listConfig.getStore().getTagFilter(), listConfig.getStore().isIndented());
        // The folder's own filter is appended last, after any general filters the include helpers
        // allowed.
        selection = listConfig.getFolder().describeFilter(selection, filterArguments, prefs, listConfig.getStore().isIndented());
        return selection;
    }

    public static String displayLabel(FilterItem folder, String defaultDisplayLabel) {
        // Only the folder named "Main" with id 4 replaces the stored completed-display choice with
        // "Show Recent".
        if ( folder.toString().equals("Main") && folder.getId()==4 ) return "Show Recent";
        else return defaultDisplayLabel;
    }

    public static boolean includeContextFilter(FilterItem folder) {
        // True unless the folder is a "Context" folder with an id other than -1.
        return !folder.toString().equals("Context") || folder.getId() == -1;
    }

    public static boolean includeTagFilter(FilterItem folder) {
        // True unless the folder is a "Tag" folder with an id other than -1.
        return !folder.toString().equals("Tag") || folder.getId() == -1;
    }

    public static boolean includeStatusFilter(FilterItem folder) {
        // Status folders with an id below 4 keep the general status filter, and those with id 4 or
        // more skip it.
        return !folder.toString().equals("Status") || folder.getId() < 4;
    }

    public static boolean includePriorityFilter(FilterItem folder) {
        // For "Priority" folders, only id -2 keeps the general priority filter.
        return !folder.toString().equals("Priority") || folder.getId() == -2;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> listLoader, Cursor cursor) {
        loadingView.setVisibility(View.GONE);
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> listLoader) {
        adapter.swapCursor(null);
    }
}
