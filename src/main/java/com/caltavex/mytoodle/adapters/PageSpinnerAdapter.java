/*
 * Feeds a spinner with folders (pages) read from the folder content URI, optionally padded with
 * All Pages and No Folder entries. The entry whose id equals the selected id is disabled and,
 * without badges, drawn gray. Bit flags given to the constructor decide which extra entries
 * appear, whether archived folders are filtered and whether the list is reversed; loadItems
 * applies them as it builds the list. Drop-down rows show either the default text view or, with
 * badges on, a note count per page from BadgeCounter.
 */
package com.caltavex.mytoodle.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltavex.mytoodle.R;
import com.caltavex.mytoodle.ListItem;
import com.caltavex.mytoodle.adapter.AsyncSpinnerAdapter;
import com.caltavex.mytoodle.provider.BadgeCounter;
import com.caltavex.mytoodle.provider.FolderTable;
import com.caltavex.mytoodle.provider.ToodledoContentProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PageSpinnerAdapter extends AsyncSpinnerAdapter<ListItem> {

    /**
     * Bit flags combined with OR and passed as the flags argument; for example, SHOW_ALL_PAGES |
     * REVERSE_ORDER is 0x09.
     */
    public static int SHOW_ALL_PAGES = 0x01;
    public static int SHOW_NO_FOLDER = 0x02;
    public static int SHOW_NO_FOLDER_LAST = 0x04;
    public static int REVERSE_ORDER = 0x08;
    public static int FILTER_SELECTED_ONLY = 0x10;
    private int flags;
    private ToodledoContentProvider provider;
    private String accountId = null;
    private boolean showBadges = false;
    /**
     * Stays -999 in the badge constructor, an id that neither added entry (-1 or 0) uses.
     */
    private long selectedId = -999;

    public PageSpinnerAdapter(final Context context, final int layoutId,
            final int flags, final String accountId, final Long selectedId) {
        super(context, layoutId, FolderTable.contentUri);
        this.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.flags = flags;
        this.accountId = accountId;
        this.showBadges = false;
        // The Long is unboxed here, so passing null throws NullPointerException.
        this.selectedId = selectedId;

        // All fields are assigned before reload(), and loadItems reads flags, accountId and
        // selectedId.
        reload();
    }

    /**
     * @param layoutId
     *            Layout used to display items
     */
    public PageSpinnerAdapter(final Context context, final int layoutId,
            final int flags,
            final String accountId, final boolean showBadge) {
        super(context, layoutId, FolderTable.contentUri);
        this.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.flags = flags;
        this.accountId = accountId;
        this.showBadges = showBadge;

        reload();
    }

    public void setAccountId(final String accountId) {
        this.accountId = accountId;
        reload();
    }

    private boolean matchesFilter(final int achived, final long pageId) {
        // Keeps a folder that is not archived (0), any folder when FILTER_SELECTED_ONLY is off,
        // and the selected page. Example: with the flag set and selectedId 7, archived folder 7
        // stays and archived folder 8 is dropped.
        return achived == 0 || (flags & FILTER_SELECTED_ONLY) == 0
                || pageId == selectedId;
    }

    @Override
    protected List<ListItem> loadItems() {
        List<ListItem> items = new ArrayList<ListItem>();
        // Locally deleted folders are always excluded; the account clause is added only when an
        // account id is set.
        String selection = "localdeleted=?";
        List<String> selectionArgs = new ArrayList<String>();
        selectionArgs.add("0");
        if (accountId != null) {
            selection += " AND account=?";
            selectionArgs.add(accountId);
        }

        Cursor cursor;
        if (provider != null) {
            cursor = provider.
                    query(FolderTable.contentUri,
                            new String[] {
                                    "serverid",
                                    "name" }, selection,
                            selectionArgs.toArray(new String[0]),
                            "name COLLATE NOCASE ");
        } else {
            cursor = getContext()
                    .getContentResolver()
                    .query(FolderTable.contentUri,
                            new String[] {
                                    "serverid",
                                    "name",
                                    "ord2",
                                    "achived" },
                            selection, selectionArgs.toArray(new String[0]),
                            "ord2");
        }

        if ((flags & SHOW_ALL_PAGES) > 0) {
            items.add(new ListItem(-1, "All Pages", 0));
        }
        if ((flags & SHOW_NO_FOLDER) > 0) {
            items.add(new ListItem(0, "No Folder", 0));
        }

        // Rows with a null serverid are skipped; the order value comes from ord2 and the archived
        // flag from the fourth column.
        while (cursor.moveToNext()) {
            if (!cursor.isNull(0)) {
                long id = cursor.getLong(0);
                String name = cursor.getString(1);
                int order = cursor.getInt(2);
                if (matchesFilter(cursor.getInt(3), id)) {
                    items.add(new ListItem(id, name, order));
                }
            }
        }
        // Setting both SHOW_NO_FOLDER and SHOW_NO_FOLDER_LAST adds id 0 twice.
        if ((flags & SHOW_NO_FOLDER_LAST) > 0) {
            items.add(new ListItem(0, "No Folder", 0));
        }
        // Reversal runs after the added entries are in place, so they move too: flags 0x09 with
        // folders A and B give B, A, All Pages.
        if ((flags & REVERSE_ORDER) != 0) {
            Collections.reverse(items);
        }
        cursor.close();
        return items;
    }

    @Override
    public long getItemId(final int position) {
        return getItem(position).id;
    }

    /**
     * Scans in order and returns the first matching position; an unknown id gives 0, the first
     * item.
     */
    public int positionOf(final long value) {
        for (int i = 0; i < getCount(); i++) {
            ListItem item = getItem(i);
            if (item.id == value) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public View getDropDownView(final int position, View convertView,
            final ViewGroup parent) {
        View result;
        if (!showBadges) {
            result = super.getDropDownView(position, convertView, parent);
            // The cast relies on the drop-down resource set in the constructor having a TextView
            // root. The colour is set on every call because views are recycled.
            TextView tv = (TextView) result;

            if (getItem(position).id == selectedId) {
                tv.setTextColor(Color.GRAY);
            } else {
                tv.setTextColor(Color.BLACK);
            }
        } else {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).
                        inflate(R.layout.navigation_spinner_dropdown_item_with_badge,
                                parent, false);
            }
            result = convertView;
            ((TextView) result.findViewById(R.id.text1)).setText(this
                    .getItem(position).toString());

            BadgeCounter bc = BadgeCounter.getInstance();
            bc.init(getContext());
            // The All Pages entry passes -1 and No Folder passes 0 to getFilteredNoteCount.
            int pageId = (int) getItem(position).id;
            ((TextView) result.findViewById(R.id.badge)).setText(""
                    + bc.getFilteredNoteCount(pageId));
        }
        return result;
    }

    @Override
    protected boolean usesBadge() {
        return showBadges;
    }

    @Override
    public boolean isEnabled(final int position) {
        // Stops the selected page from being picked again; with selectedId -999, every item is
        // enabled unless a folder has that id.
        return getItem(position).id != selectedId;
    }
}
