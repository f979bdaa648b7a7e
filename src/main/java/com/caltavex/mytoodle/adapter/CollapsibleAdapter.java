/*
 * Lets sections of a sticky-header list be collapsed while forwarding almost every call to the
 * wrapped adapter. The only state of its own is collapsedIds, a list of header ids that collapse,
 * expand and clearCollapsed change. getView and getHeaderView read that list when they build
 * views. getView records each expanded row view in the two view maps as it is built. Data set
 * observers are registered on the wrapped adapter, so its change notifications reach the list
 * directly.
 */
package com.caltavex.mytoodle.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a SectionHeaderAdapter and delegates to it, except that rows whose header id has been
 * collapsed are replaced by hidden placeholders.
 */
public class CollapsibleAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    /**
     * Views mapped to their item ids
     **/
    BiMap<View, Long> viewsByItemId = new BiMap<View, Long>();
    /**
     * Groups the built row views by section: one int key can hold many views. getView fills it and
     * getViewsForItem reads it.
     */
    MultiValueIndex<Integer, View> viewsByPosition = new MultiValueIndex<Integer, View>();
    /**
     * Header ids of collapsed sections. collapse and expand keep each id in the list at most once,
     * so a single remove clears it.
     */
    List<Long> collapsedIds = new ArrayList<Long>();
    private final SectionHeaderAdapter wrapped;
    private Context context;

    public CollapsibleAdapter(Context context, SectionHeaderAdapter wrapped) {
        this.wrapped = wrapped;
        this.context = context;
    }

//  //////////////////////
  //
  // Header adapter impl
  //
  //////////////////////////////////////

  @Override
  public View getHeaderView(int position, View convertView, ViewGroup parent) {
    // The wrapped adapter gets the collapsed flag, so it can draw the header in its collapsed or
    // expanded style.
    return wrapped.getHeaderView(position, convertView, parent, isCollapsed(getHeaderId(position)));
  }

  @Override
  public long getHeaderId(int position) {
    return wrapped.getHeaderId(position);
  }

  //////////////////////////////////////
  //
  // ListAdapter impl
  //
  //////////////////////////////////////

  @Override
  public boolean areAllItemsEnabled() {
    return wrapped.areAllItemsEnabled();
  }

  @Override
  public boolean isEnabled(int position) {
    return wrapped.isEnabled(position);
  }

  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
    // Observers attach to the wrapped adapter, so its notifyDataSetChanged calls reach the list
    // without passing through this class.
    wrapped.registerDataSetObserver(observer);
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {
    wrapped.unregisterDataSetObserver(observer);
  }

  //////////////////////////////////////
  //
  // Adapter impl
  //
  //////////////////////////////////////

  @Override
  public int getCount() {
    return wrapped.getCount();
  }

  @Override
  public Object getItem(int position) {
    return wrapped.getItem(position);
  }

  @Override
  public long getItemId(int position) {
    return wrapped.getItemId(position);
  }

  @Override
  public boolean hasStableIds() {
    return wrapped.hasStableIds();
  }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result;
        // This is the same test as isCollapsed. Every row of a collapsed section becomes a fresh
        // ViewStub that is GONE.
        if (collapsedIds.contains(getHeaderId(position))) {
            // Rows of a collapsed section are replaced by a hidden placeholder
            result = new ViewStub(context);
            result.setVisibility(View.GONE);
        } else {
            View viewToConvert = null;
            // A recycled placeholder ViewStub is never passed on, so the wrapped adapter only ever
            // receives views it built itself.
            viewToConvert = (convertView instanceof ViewStub) ? null : convertView;
            result = wrapped.getView(position, viewToConvert, parent);
            viewsByItemId.put(result, getItemId(position));
            // Views are indexed under (int) getHeaderId(position), and getViewsForItem reads the
            // same key.
            viewsByPosition.put((int) getHeaderId(position), result);
            // Sets the row visible again, whatever visibility the view had before.
            result.setVisibility(View.VISIBLE);
        }
        return result;
    }

  @Override
  public int getItemViewType(int position) {
    return wrapped.getItemViewType(position);
  }

  @Override
  public int getViewTypeCount() {
    return wrapped.getViewTypeCount();
  }

  @Override
  public boolean isEmpty() {
    return wrapped.isEmpty();
  }
  
  public List<View> getViewsForItem(long itemId) {
      // Reads the same int key space that getView fills. The cast keeps only the low 32 bits of a
      // long id.
      return viewsByPosition.getValues((int) itemId);
  }
  
  public boolean isCollapsed(long headerId) {
      return collapsedIds.contains(headerId);
  }
  
  public void expand(long headerId) {
      if (isCollapsed(headerId)) {
          // headerId is boxed to Long, so this calls remove(Object) and not remove(int index).
          collapsedIds.remove(headerId);
      }
  }
  
  public void collapse(long headerId) {
      if (!isCollapsed(headerId)) {
          // The guard keeps duplicate ids out of the list.
          collapsedIds.add(headerId);
      }
  }

	public void clearCollapsed() {
		// After this, isCollapsed returns false for every header id.
		collapsedIds.clear();
	}

}
