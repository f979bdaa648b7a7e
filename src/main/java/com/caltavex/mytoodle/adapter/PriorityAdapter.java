/*
 * Spinner adapter over the fixed priority levels Top (3) down to Negative (-1), built in memory
 * rather than from a query. Flag bit 0x1 prepends "All Tasks" with id -2, 0x2 drops Low and
 * Negative, and 0x4 reverses the list. Only the badge constructor registers for task changes,
 * which start a background reload to refresh the counts.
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

public class PriorityAdapter extends AsyncSpinnerAdapter<BadgeItem> {

	private int flags;
	private boolean showBadge = false;

	/**
	 * No URI or preferences are watched, so this adapter keeps the items loaded here.
	 */
	public PriorityAdapter(Context context, int textViewResourceId, int flags) {
		super(context, textViewResourceId);

		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		showBadge = false;
		this.flags = flags;

		reload();
	}

	public PriorityAdapter(Context context, int textViewResourceId, int flags, boolean showBadge) {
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
		// Order before any reversal is the sentinel, then Top down to Negative; flags 0x5 end up
		// as Negative, Low, Medium, High, Top, All Tasks.
		List<BadgeItem> list = new ArrayList<BadgeItem>();

		// The sentinel uses -2 because -1 is taken by Negative.
		if ((flags & 0x1) != 0)
			list.add(new BadgeItem(-2, "All Tasks"));

		//@formatter:off
		list.add(new BadgeItem(3, "Top"));
		list.add(new BadgeItem(2, "High"));
		list.add(new BadgeItem(1, "Medium"));
		
    if ((flags & 2) == 0) {
      list.add(new BadgeItem(0, "Low"));
      list.add(new BadgeItem(-1, "Negative"));
    }
    //@formatter:on

		if ((flags & 4) != 0)
			Collections.reverse(list);

		BadgeCounter cnt = BadgeCounter.getInstance();
		cnt.init(getContext());
		for (BadgeItem r : list) {
			if (showBadge) {
				// Counts are looked up by priority value, -2 for the sentinel included. A filtered
				// count of 2 out of 7 gives the name "2/7", while 7 of 7 gives "7".
				int filtered = cnt.getFilteredPriorityCount((int) r.id);
				int total = cnt.getPriorityCount((int) r.id);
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
	 * Returns 0 when no item has the id, which cannot be told apart from a match at the first
	 * position.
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

			text1.setText(getItem(position).toString());
			badge.setText(getItem(position).name);
		}
		return view;
	}

	/**
	 * Always returns true, so the closed spinner draws its first entry in black even when
	 * showBadge is false.
	 */
	@Override
	protected boolean usesBadge() {
		return true;
	}
}
