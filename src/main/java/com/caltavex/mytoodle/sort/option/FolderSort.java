/*
 * Groups tasks into sections by folder order. The constructor builds a PageSpinnerAdapter with the
 * no-folder entry last, reversed when descending, and takes each entry's order value as a section.
 * getLabel reads the folder name at the same index. compareRows matches each row's folder_ord
 * against a section's order, treating 0 as the no-folder case.
 */
package com.caltavex.mytoodle.sort.option;

import android.content.Context;
import android.database.Cursor;
import android.widget.ArrayAdapter;

import com.caltavex.mytoodle.CursorSectionIndexer;
import com.caltavex.mytoodle.ListItem;
import com.caltavex.mytoodle.SpanInfo;
import com.caltavex.mytoodle.adapters.PageSpinnerAdapter;
import com.caltavex.mytoodle.provider.TaskWrapper;
import com.caltavex.mytoodle.sort.SortOption;
import com.caltavex.mytoodle.sort.SortSql;

import java.util.ArrayList;
import java.util.List;

/**
 * Sorts tasks by their folder order.
 */
public class FolderSort extends CursorSectionIndexer<Integer> implements SortOption {

    private ArrayAdapter<ListItem> folders;
    private boolean ascending;

    public FolderSort(Context ctx, boolean ascending) {
        folders = new PageSpinnerAdapter(ctx, 0, PageSpinnerAdapter.SHOW_NO_FOLDER_LAST|
                (ascending ? 0 : PageSpinnerAdapter.REVERSE_ORDER), null, true);
        int count = folders.getCount();
        List<Integer> labels = new ArrayList<Integer>();
        for (int i = 0; i < count; i++) {
            ListItem item = folders.getItem(i);
            labels.add(item.order);
        }

        setSections(labels.toArray(new Integer[] {}));
        this.ascending = ascending;
    }

    @Override
    public String getLabel(int section) {
        return folders.getItem(section).name;
    }

    @Override
    public SpanInfo getMeta(Context context, TaskWrapper tw, Boolean completed) {
        SpanInfo sr = new SpanInfo();
        sr.visibility = 4;
        return sr;
    }

    @Override
    public String getSectionColumn() {
        return "folder_ord";
    }

    @Override
    protected int compareRows(Cursor cursor, int col, Integer folderOrder,
            boolean indented) {
        // The value is boxed so that compareTo can be used in the last branch.
        Integer value = SortSql.getInheritedInt(cursor, col, indented);
        int cmp;
        // The section with order 0 matches only rows with 0 and gives 1 for any other row, while a
        // row with 0 gives -1 against any other section. For example, value 2 against section 5:
        // compareTo gives -1, which is negated to 1.
        if (folderOrder == 0) {
            cmp = ((value == 0) ? 0 : 1);
        }
        else if (value == 0) {
            cmp = -1;
        }
        else {
            // Note: folders are compared by folder_ord.
            cmp = -value.compareTo(folderOrder);
        }
        
        return (ascending ? cmp : -cmp);
    }

}
