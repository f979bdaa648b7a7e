/*
 * Binds a cursor of notebooks to a sectioned list and answers section queries from the sorted
 * items of the NoteSortManager. swapCursor hands each new cursor to those sorted items before the
 * base class takes it. newView builds each row and caches its child views in an ItemViewHolder
 * tag, and bindView reads that tag back to fill in the title, folder icon and optional folder
 * name. Display settings are copied from the default shared preferences into fields and re-read
 * whenever a preference changes. The adapter is also the list's scroll listener, enabling
 * pull-to-refresh only at the top, and it builds section headers that show each section's item
 * count.
 */
package com.caltavex.mytoodle.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.caltavex.mytoodle.NoteSortManager;
import com.caltavex.mytoodle.NotebookListActivity;
import com.caltavex.mytoodle.R;
import com.caltavex.mytoodle.adapter.SectionHeaderAdapter;
import com.caltavex.mytoodle.provider.NotebookWrapper;
import com.caltavex.mytoodle.util.IconFont;

public class NotebookAdapter extends CursorAdapter implements
        AbsListView.OnScrollListener, SectionIndexer, SectionHeaderAdapter {

    private LayoutInflater inflater;
    private NoteSortManager dataSource;
    private NotebookListActivity activity;
    private SharedPreferences preferences;
    private int headerBackground;
    private int headerText;
    private int titleSize;
    private int minRowHeight;
    private boolean showFolder;
    private SwipeRefreshLayout refreshLayout;
    // Held here because the preferences hold their listeners only weakly.
    private SharedPreferences.OnSharedPreferenceChangeListener listener;

    public NotebookAdapter(final NotebookListActivity activity,
            final NoteSortManager sortManager) {
        // There is no cursor at first and the flags are 0, so the base adapter neither requeries
        // nor registers a content observer; data arrives only through swapCursor.
        super(activity, null, 0);
        this.activity = activity;
        headerBackground = activity.getResources().
                getColor(R.color.pinned_header_background);
        headerText = activity.getResources().getColor(R.color.pinned_header_text);
        inflater = LayoutInflater.from(activity);
        this.dataSource = sortManager;
        // Must run before the listener is registered, because it assigns the preferences field
        // used below.
        reloadPreferences();
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(
                    final SharedPreferences prefs, final String keys) {
                reloadPreferences();
            }
        };
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Preference strings go through Integer.valueOf, so a stored value that is not a whole number
     * throws NumberFormatException. Missing keys fall back to 18 and 64. A change to any key
     * reloads all three settings.
     */
    public void reloadPreferences() {
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        titleSize = Integer.valueOf(preferences.
                getString("preference_display_title_size",
                        String.valueOf(18)));

        int minHeight = Integer.valueOf(
                preferences.getString("preference_display_row_minimum_height",
                        String.valueOf(64)));

        showFolder = preferences.getBoolean("preference_fields_used_folder",
                false);

        // Example: the default 64 becomes 64 - 18 = 46 dp, which is 92 pixels on a screen with
        // density 2.0; the float is truncated to int.
        minRowHeight = (int) dpToPx(activity, minHeight);
    }

    @Override
    public Cursor swapCursor(final Cursor c) {
        // The sorted items are rebound first, so section lookups already match the new cursor when
        // the base class notifies the list.
        dataSource.getSortedItems().bindCursor(c, false);
        return super.swapCursor(c);
    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem,
            final int visibleItemCount, final int totalItemCount) {
        if (refreshLayout != null) {
            // A zero visible count leaves the refresh layout's enabled state unchanged. Otherwise
            // refresh is allowed only when position 0 is first and its top edge is at 0, so
            // pull-to-refresh cannot start from mid-list.
            if (visibleItemCount != 0) {
                boolean enable = false;
                if (view != null && view.getChildCount() > 0) {
                    final boolean firstItemVisible = view
                            .getFirstVisiblePosition() == 0;
                    final boolean topOfFirstItemVisible = view.getChildAt(0)
                            .getTop() == 0;
                    enable = firstItemVisible && topOfFirstItemVisible;
                }
                refreshLayout.setEnabled(enable);
            }
        }
    }

    @Override
    public void onScrollStateChanged(final AbsListView view,
            final int scrollState) {
    }

    @Override
    public int getPositionForSection(final int section) {
        return dataSource.getSortedItems().getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition(final int position) {
        return dataSource.getSortedItems().getSectionForPosition(position);
    }

    @Override
    public Object[] getSections() {
        return dataSource.getSortedItems().getSections();
    }

    /**
     * Filled once in newView and stored as the row's tag. bindView casts the tag back, so every
     * bound row must have been made by newView.
     */
    static class ItemViewHolder {
        TextView titleView;
        TextView folderIcon;
        TextView folderView;
        LinearLayout itemLayout;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        ItemViewHolder holder = (ItemViewHolder) view.getTag();
        // setTextSize(float) takes scaled pixels, so the preference value is read as sp.
        holder.titleView.setTextSize(titleSize);
        holder.itemLayout.setMinimumHeight(minRowHeight);

        NotebookWrapper w = new NotebookWrapper();
        w.readFromCursor(cursor);
        holder.titleView.setText(w.getNotebook().title);

        // Displaying the folder minicon
        holder.folderIcon.setText(IconFont.getGlyphByAlias("Folder"));
        Typeface iconFont = Typeface.createFromAsset(activity.getAssets(),
                "minicons.ttf");
        holder.folderIcon.setTypeface(iconFont);
        holder.folderIcon.setText(IconFont.getGlyphByAlias("Folder"));
        holder.folderIcon.setTextColor(activity.getResources().
                getColor(R.color.nearblack3));

        // When showFolder is off, the folder text is left unchanged. When it is on, both a null
        // and an empty name show as No Folder.
        if (showFolder) {
            String folderValue = w.folderName;
            if (folderValue == null) {
                folderValue = "No Folder";
            }
            holder.folderView.setText(folderValue.isEmpty() ? "No Folder"
                    : folderValue);
        }
        // Called on every bind as well as in newView, so recycled rows follow a change of current
        // folder.
        updateFolderRow(view);
    }

    // Converts the preferred row height to pixels, less the default title size
    private float dpToPx(final Context context, final int value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value
                - 18, context
                .getResources().getDisplayMetrics());
    }

    @Override
    public View newView(final Context context, final Cursor cursor,
            final ViewGroup parent) {
        View v = inflater.inflate(R.layout.notebook_list_item, parent, false);
        ItemViewHolder holder = new ItemViewHolder();
        holder.titleView = (TextView) v.findViewById(R.id.notebook_title);
        updateFolderRow(v);
        holder.folderIcon = (TextView) v.findViewById(R.id.notebook_list_folder_minicon);
        holder.itemLayout = (LinearLayout) v.findViewById(R.id.layout_item);
        holder.folderView = (TextView) v.findViewById(R.id.folderField);

        v.setTag(holder);

        return v;
    }

    private void updateFolderRow(final View v) {
        // The folder information row is shown only while the current folder's string form is
        // exactly Main. For any other folder it is set to GONE and takes no space.
        if (dataSource.getCurrentFolder().toString().equals("Main")) {
            v.findViewById(R.id.folder_information_row).setVisibility(
                    View.VISIBLE);
        } else {
            v.findViewById(R.id.folder_information_row)
                    .setVisibility(View.GONE);
        }
    }

    /**
     * Until this is called, onScroll does nothing.
     */
    public void setRefreshLayout(final SwipeRefreshLayout swipe) {
        this.refreshLayout = swipe;
    }

    /**
     * Caches a header's views; the two methods keep exactly one of the two arrow icons visible.
     */
    public class HeaderViewHolder {
        public TextView titleView;
        public View downIcon;
        public View rightIcon;
        private TextView countView;

        public void showDownIcon() {
            downIcon.setVisibility(View.VISIBLE);
            rightIcon.setVisibility(View.GONE);
        }

        public void showRightIcon() {
            downIcon.setVisibility(View.GONE);
            rightIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View getHeaderView(final int position, View convertView,
            final ViewGroup parent, final boolean isCollapsed) {
        final HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(
                    R.layout.task_and_notebook_list_item_header, parent, false);
            holder.titleView = (TextView) convertView.findViewById(R.id.text);
            holder.downIcon = convertView.findViewById(R.id.icon_down);
            holder.rightIcon = convertView.findViewById(R.id.icon_right);
            holder.countView = (TextView) convertView.findViewById(R.id.count);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // Header ids are section indices, so the title and count come from the section that
        // contains the given row position.
        final int section = getSectionForPosition(position);
        holder.titleView.setText(dataSource.getSortedItems().getLabel(section));
        if (isCollapsed) {
            holder.showRightIcon();
        } else {
            holder.showDownIcon();
        }
        int start = getPositionForSection(section);
        int end;
        // The count is the gap to the next section's first position, or to getCount() for the last
        // section. Example: sections starting at 0, 4 and 9 with 12 rows give counts 4, 5 and 3.
        if (section < getSections().length - 1) {
            end = getPositionForSection(section + 1);
        } else {
            end = getCount();
        }
        int count = end - start;
        holder.countView.setText(String.valueOf(count));
        return convertView;
    }

    @Override
    public View getHeaderView(final int position, final View convertView,
            final ViewGroup parent) {
        // With no collapsed state given, the header shows the down icon.
        return getHeaderView(position, convertView, parent, false);
    }

    @Override
    public long getHeaderId(final int position) {
        // Every row in a section shares that section's index as its header id.
        return getSectionForPosition(position);
    }

}
