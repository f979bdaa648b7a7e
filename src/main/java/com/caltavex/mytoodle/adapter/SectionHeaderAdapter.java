package com.caltavex.mytoodle.adapter;

import android.view.View;
import android.view.ViewGroup;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Adds a collapse-aware header view to StickyListHeadersAdapter. CollapsibleAdapter passes
 * isCollapsed from its own list of collapsed ids.
 */
public interface SectionHeaderAdapter extends StickyListHeadersAdapter {

    /**
     * Get a header view. This behaves the same as {@link android.widget.Adapter#getView},
     * but for section headers.
     *
     * @param position    position for the header view.
     * @param convertView View to recycle, if not null.
     * @param parent      the parent ViewGroup for this view.
     * @param isCollapsed whether the section is collapsed.
     * @return a view for the given header.
     */
    View getHeaderView(int position, View convertView, ViewGroup parent, boolean isCollapsed);

}
