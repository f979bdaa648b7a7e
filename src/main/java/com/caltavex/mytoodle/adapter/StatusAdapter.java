/*
 * Spinner adapter over the fixed task statuses None (0) and Next Action (1) through Reference
 * (10), built in memory. Flag bit 0x1 prepends "All Tasks" with id -1, 0x2 moves None from before
 * Next Action to the end, and 0x4 reverses everything. With showBadge, the names become task
 * counts and the adapter reloads in the background when tasks change.
 */
package com.caltavex.mytoodle.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltavex.mytoodle.BadgeItem;
import com.caltavex.mytoodle.R;
import com.caltavex.mytoodle.SpinnerItem;
import com.caltavex.mytoodle.provider.BadgeCounter;
import com.caltavex.mytoodle.provider.TasksContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StatusAdapter extends AsyncSpinnerAdapter<BadgeItem> {

	private boolean showBadge = false;
	private int flags = 0;

	/**
	 * Registers no observer, so the list stays as loaded here.
	 */
	public StatusAdapter(Context context, int textViewResourceId, int flags) {
		super(context, textViewResourceId);

		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.flags = flags;
		showBadge = false;

		reload();
	}

	public StatusAdapter(Context context, int textViewResourceId, int flags, boolean showBadge) {
		super(context, textViewResourceId);

		if (showBadge) {
			setDropDownViewResource(R.layout.navigation_spinner_dropdown_item_with_badge);
			registerObserver(context, TasksContract.contentUri);
		} else {
			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}

		this.showBadge = showBadge;
		this.flags = flags;
		
		reload();
	}
	
	@Override
	protected List<BadgeItem> loadItems() {
		List<BadgeItem> list = new ArrayList<BadgeItem>();

		if ((flags & 0x1) != 0)
			list.add(new BadgeItem(-1, "All Tasks"));

		// Without bit 0x2, None sits at the top, after any sentinel; the check further down places
		// it last instead.
		if ((flags & 0x2) == 0)
			list.add(new BadgeItem(0, "None"));

		//@formatter:off
    list.add(new BadgeItem(1, "Next Action"));
    list.add(new BadgeItem(2, "Active"));
    list.add(new BadgeItem(3, "Planning"));
    list.add(new BadgeItem(4, "Delegated"));
    list.add(new BadgeItem(5, "Waiting"));
    list.add(new BadgeItem(6, "Hold"));
    list.add(new BadgeItem(7, "Postponed"));
      
    list.add(new BadgeItem(8, "Someday"));
    list.add(new BadgeItem(9, "Canceled"));
    list.add(new BadgeItem(10, "Reference"));
    //@formatter:on

		if ((flags & 0x2) != 0)
			list.add(new BadgeItem(0, "None"));

		// Reversal applies after None and the sentinel are placed. Flags 0x6 give None, Reference,
		// Canceled and so on, ending with Next Action.
		if ((flags & 0x4) != 0)
			Collections.reverse(list);

		BadgeCounter cnt = BadgeCounter.getInstance();
		cnt.init(getContext());
		for (BadgeItem r : list) {
			if (showBadge) {
				// Counts are looked up by status id, the -1 sentinel included. A filtered count at
				// or above the total shows the total alone, else "filtered/total", for example
				// "4/9".
				int filtered = cnt.getFilteredStatusCount((int) r.id);
				int total = cnt.getStatusCount((int) r.id);
				if (filtered >= total)
					r.name = String.valueOf(total);
				else
					r.name = String.valueOf(filtered) + "/" + String.valueOf(total);
			}
		}

		return list;
	}

	@Override
	public long getItemId(int position) {
		SpinnerItem r = getItem(position);
		return r.id;
	}

	/**
	 * Scans linearly for the first matching id; a missing id falls back to position 0.
	 */
	public int findPosition(long id) {
		for (int i = 0; i < getCount(); i++) {
			BadgeItem r = getItem(i);
			if (r.id == id)
				return i;
		}
		return 0;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = null;
		if (!showBadge) {
			view = super.getDropDownView(position, convertView, parent);
		} else {
			if (convertView == null) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.navigation_spinner_dropdown_item_with_badge, parent, false);
			} else {
				view = convertView;
			}

			TextView text1 = (TextView) view.findViewById(R.id.text1);
			TextView badge = (TextView) view.findViewById(R.id.badge);

			// The badge shows the name, which loadItems replaced with the count text when badges
			// are on.
			text1.setText(getItem(position).toString());
			badge.setText(getItem(position).name);
		}
		return view;
	}

	@Override
	protected boolean usesBadge() {
		return showBadge;
	}
}
