/*
 * Maps a sort title to matching objects: sortFor returns the SortOption that builds sections, and
 * orderFor returns the SortKey for the SQL order. Both test the same four titles, "Folder", "Date
 * Added", "Date Modified" and "Alphabetical". Any other title, null included, falls back to
 * alphabetical.
 */
package com.caltavex.mytoodle.sort.option;

import android.content.Context;

import com.caltavex.mytoodle.sort.SortKey;
import com.caltavex.mytoodle.sort.SortOption;

public class SortFactory {

    public static SortOption sortFor(Context ctx, String title, boolean ascending) {
        if ("Folder".equals(title)) {
            // Only the folder option takes the context and direction; the date and alphabetical
            // options take neither.
            return new FolderSort(ctx, ascending);
        }
        else if ("Date Added".equals(title)) {
            return new DateAddedSort();
        }
        else if ("Date Modified".equals(title)) {
            return new DateModifiedSort();
        }
        else if ("Alphabetical".equals(title)) {
            return new AlphabeticalSort();
        }
        return new AlphabeticalSort();
    }

    public static SortKey orderFor(String title) {
        if ("Folder".equals(title)) {
            return new FolderOrder();
        }
        else if ("Date Added".equals(title)) {
            return new DateAddedOrder();
        }
        else if ("Date Modified".equals(title)) {
            return new DateModifiedOrder();
        }
        else if ("Alphabetical".equals(title)) {
            return new TitleOrder();
        }
        return new TitleOrder();
    }
}
