/*
 * Supplies a fixed list of due-date filter choices, optionally preceded by All Tasks (id -1), and
 * in badge mode labels each one with task counts from the shared BadgeCounter. The constructor
 * sets the dropdown layout and stores the settings, then calls reload, which builds the list
 * through loadItems. getDropDownView draws the badge rows, and getItemId exposes each choice's
 * numeric code.
 */
package com.caltavex.mytoodle.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltavex.mytoodle.NamedItem;
import com.caltavex.mytoodle.R;
import com.caltavex.mytoodle.provider.BadgeCounter;
import com.caltavex.mytoodle.provider.TasksContract;

import java.util.ArrayList;
import java.util.List;

public class DueFilterAdapter extends AsyncSpinnerAdapter<NamedItem> {
	public static final int showAll = 0x1;
	private int flags = 0;
	
	private boolean badges = false;

	public DueFilterAdapter(Context context, int resource, int flags, boolean badges) {
		// Unlike the table-backed spinners, this passes no content URI because the items are
		// fixed; only badge mode registers an observer, on the tasks URI.
		super(context, resource);
		
		if (badges) {
			setDropDownViewResource(R.layout.navigation_spinner_dropdown_item_with_badge);
			registerObserver(context, TasksContract.contentUri);
		} else {
			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}		
		this.badges = badges;
		this.flags = flags;
		reload();
	}

	@Override
	protected List<NamedItem> loadItems() {
		List<NamedItem> items = new ArrayList<NamedItem>();
		if ((flags & showAll)!=0) {
			items.add(new NamedItem(-1, "All Tasks"));
		}
		items.add(new NamedItem(1, "Started")); 
		items.add(new NamedItem(2, "Overdue"));
		items.add(new NamedItem(3, "Today"));
		items.add(new NamedItem(4, "Tomorrow"));
		items.add(new NamedItem(5, "Next 7 Days"));
		items.add(new NamedItem(6, "7 to 14 Days"));
		items.add(new NamedItem(7, "Next 30 Days"));
		// No Due-Date has code 0 but is listed last, after the dated ranges 1 to 7.
		items.add(new NamedItem(0, "No Due-Date"));
		
		BadgeCounter counter = BadgeCounter.getInstance();
		counter.init(getContext());
		
		for (NamedItem item : items) {
			if (badges) {
				// The id is cast to int for the counter; every code in this list lies between -1
				// and 7.
				int filteredCount = counter.getFilteredDueDateCount((int)item.id);
				int count = counter.getDueDateCount((int)item.id);
				// The total is shown alone unless fewer tasks pass the filter; 2 of 9 gives "2/9".
				if (filteredCount>=count) {
					item.badge = String.valueOf(count);
				} else {
					item.badge = String.valueOf(filteredCount) + "/" + String.valueOf(count);
				}
			}
		}
		
		return items;
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).id;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (!badges) {
			v = super.getDropDownView(position, convertView, parent);
		} else {
			if (v == null) {
				v = LayoutInflater.from(this.getContext()).inflate(R.layout.navigation_spinner_dropdown_item_with_badge, parent, false);
			}
			TextView text1 = (TextView)v.findViewById(R.id.text1);
			TextView badge = (TextView)v.findViewById(R.id.badge);
			text1.setText(getItem(position).toString());
			badge.setText(getItem(position).badge);  
		}
		return v;
	}

	@Override
	protected boolean usesBadge() {
		return badges;
	}
	
}
