/*
 * Feeds a spinner with three fixed sort choices whose ids are 0, 1 and 2, in that order. Drop-down
 * rows use the parent's default view, or, when badges are on, a badge layout that shows a note
 * count per choice from the shared BadgeCounter. usesBadge reports the same switch to the parent.
 */
package com.caltavex.mytoodle.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltavex.mytoodle.R;
import com.caltavex.mytoodle.adapter.AsyncSpinnerAdapter;
import com.caltavex.mytoodle.ListItem;
import com.caltavex.mytoodle.provider.BadgeCounter;

public class NoteSortAdapter extends AsyncSpinnerAdapter<ListItem> {

    private boolean showBadges;

    public NoteSortAdapter(final Context context, final int layoutId,
            final boolean showBadge) {
        super(context, layoutId);
        this.add(new ListItem(0, "All Notes"));
        this.add(new ListItem(1, "Recently Added"));
        this.add(new ListItem(2, "Recently Modified"));
        this.showBadges = showBadge;
    }

    @Override
    public long getItemId(final int position) {
        // Returns the id given in the constructor (0 to 2) rather than the position, though here
        // the two match.
        return getItem(position).id;
    }

    @Override
    public View getDropDownView(final int position, View convertView,
            final ViewGroup parent) {
        if (!showBadges) {
            return super.getDropDownView(position, convertView, parent);
        } else {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).
                        inflate(R.layout.navigation_spinner_dropdown_item_with_badge,
                                parent, false);
            }

            ((TextView) convertView.findViewById(R.id.text1)).setText(this
                    .getItem(position).toString());

            // The counter is initialised with the adapter's context on every badge row before its
            // count is read.
            BadgeCounter bc = BadgeCounter.getInstance();
            bc.init(this.getContext());
            // The item id, 0 to 2, is the key passed to getNoteCount.
            int noteSort = (int) (this.getItem(position).id);
            ((TextView) convertView.findViewById(R.id.badge)).setText(""
                    + bc.getNoteCount(noteSort));
            return convertView;
        }
    }

    @Override
    protected boolean usesBadge() {
        return showBadges;
    }

}
