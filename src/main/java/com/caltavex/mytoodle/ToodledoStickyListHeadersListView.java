/*
 * setAdapter wraps whatever adapter it gets, which must be a SectionHeaderAdapter, and getAdapter
 * returns that wrapper, not the original. collapse and expand change the wrapper's state and then
 * at once hide or show the row views the wrapper holds for that header.
 */
package com.caltavex.mytoodle;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.caltavex.mytoodle.adapter.CollapsibleAdapter;
import com.caltavex.mytoodle.adapter.SectionHeaderAdapter;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Sticky-header list whose adapter is wrapped in a CollapsibleAdapter, so sections can be
 * collapsed and expanded by header id.
 */
public class ToodledoStickyListHeadersListView extends StickyListHeadersListView {
    /**
     * Null until setAdapter is called, and the collapse and expand methods rely on it being set.
     */
    private CollapsibleAdapter collapsibleAdapter;

    public ToodledoStickyListHeadersListView(Context context) {
        super(context);
    }

    public ToodledoStickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToodledoStickyListHeadersListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(StickyListHeadersAdapter adapter) {
        // Any adapter that is not a SectionHeaderAdapter fails this cast.
        collapsibleAdapter = new CollapsibleAdapter(getContext(), (SectionHeaderAdapter) adapter);
        super.setAdapter(collapsibleAdapter);
    }

    @Override
    public CollapsibleAdapter getAdapter() {
        return collapsibleAdapter;
    }

    public boolean isHeaderCollapsed(long headerId) {
        return collapsibleAdapter.isCollapsed(headerId);
    }

    public void expand(long headerId) {
        collapsibleAdapter.expand(headerId);
        setRowsVisibility(headerId, View.VISIBLE);
    }

    public void collapse(long headerId) {
        collapsibleAdapter.collapse(headerId);
        // Rows already drawn are hidden right away instead of waiting for a redraw.
        setRowsVisibility(headerId, View.GONE);
    }

    private void setRowsVisibility(long headerId, int visibility) {
        // Null when no row of this section has been drawn yet.
        List<View> rows = collapsibleAdapter.getViewsForItem(headerId);
        if (rows != null) {
            for (View row : rows) {
                row.setVisibility(visibility);
            }
        }
    }
}
