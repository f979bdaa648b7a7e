/*
 * Builds and feeds the cursor for the notes list. onCreateLoader shows the loading view and builds
 * a WHERE clause from the non-deleted rule, an optional title or text search and the current
 * notebook's own filter, with an ORDER BY read from per-notebook sort preferences. onLoadFinished
 * hides the loading view and hands the cursor to the adapter, and onLoaderReset detaches it.
 */
package com.caltavex.mytoodle;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.View;

import com.caltavex.mytoodle.provider.NotebookTable;

import java.util.ArrayList;

public class NotesLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
    private Context context;
    private CursorAdapter adapter;
    private String searchText;
    private NotebookListFragment notebookFragment;
    private View loadingView;
    private NoteSortManager sortSelector;

    public NotesLoaderCallbacks(Context context, CursorAdapter adapter, View loadingView, String searchText, NotebookListFragment notebookListFragment, NoteSortManager sortSelector) {
        this.context = context;
        this.adapter = adapter;
        this.loadingView = loadingView;
        this.searchText = searchText;
        this.notebookFragment = notebookListFragment;
        this.sortSelector = sortSelector;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        loadingView.setVisibility(View.VISIBLE);
        String selection = "localdeleted=0";
        ArrayList<String> filterArguments = new ArrayList<>();
        // The search term is wrapped in % for a substring match and added twice, once for each
        // LIKE placeholder. Arguments must stay in the same order as their placeholders.
        if (searchText != null) {
            selection += " AND (title LIKE ?";
            filterArguments.add("%" + searchText + "%");
            selection += " OR text LIKE ?)";
            filterArguments.add("%" + searchText + "%");
        }
        // appendFilter gets the same argument list, so its arguments follow the search arguments,
        // in the same order as its clause follows theirs.
        selection = notebookFragment.getNotebook().appendFilter(selection, filterArguments);
        String sortOrder = buildSortClause();
        Uri uri = NotebookTable.contentUri;
        return new CursorLoader(context, uri, null, selection, filterArguments.toArray(new String[]{}), sortOrder);
    }

    private String buildSortClause() {
        SharedPreferences perTabSpecificPrefs = context.getSharedPreferences("sort_notes_preference", Context.MODE_PRIVATE);


        // The sort column is stored under preference_key scoped to the notebook's toString. The
        // unscoped value is used when there is no scoped one, and "title" when neither exists.
        String selectedSort = PreferenceHelper.getScopedString(perTabSpecificPrefs, "preference_key", notebookFragment.getNotebook().toString(), "title").trim();
        // These replacements map the stored display labels to column names, and "Folder" becomes
        // the SQL from the sort manager.
        selectedSort = selectedSort.replaceAll("Alphabetical", "title");
        selectedSort = selectedSort.replaceAll("Date Modified", "modified");
        selectedSort = selectedSort.replaceAll("Date Added", "added");
        selectedSort = selectedSort.replaceAll("Folder", sortSelector.getSortOrder().toSql());
        String defaultDirection = " asc, ";
        String reversedDirection = " desc, ";
        // date columns sort newest first unless reversed
        if (selectedSort.contains("modified") || selectedSort.contains("added")) {
            defaultDirection = " desc, ";
            reversedDirection = " asc, ";
        }

        boolean desc = PreferenceHelper.getScopedBoolean(perTabSpecificPrefs, "preference_reverse", notebookFragment.getNotebook().toString(), false);
        // Title is always the tiebreaker. Example: column "modified" with reverse off gives
        // "modified COLLATE NOCASE  desc, title COLLATE NOCASE asc ".
        String sortOrder = selectedSort + " COLLATE NOCASE ";
        sortOrder +=  desc ? reversedDirection : defaultDirection;
        sortOrder +="title";
        sortOrder += " COLLATE NOCASE asc ";
        return sortOrder;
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
