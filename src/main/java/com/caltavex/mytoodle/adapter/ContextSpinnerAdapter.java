/*
 * Builds the list behind a context picker. loadItems queries the non-deleted contexts, optionally
 * for one account, and sorts them case-insensitively by name. It places them between optional
 * fixed entries chosen by bit flags and, in badge mode, attaches task counts from the shared
 * BadgeCounter. The constructors and setAccountName store their settings and then call reload, so
 * changing the account rebuilds the list. Item ids are server ids, with -1 for All Tasks and 0 for
 * No Context, and getItemId and findPosition convert between ids and positions.
 */
package com.caltavex.mytoodle.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltavex.mytoodle.NamedItem;
import com.caltavex.mytoodle.R;
import com.caltavex.mytoodle.provider.BadgeCounter;
import com.caltavex.mytoodle.provider.ContextTable;
import com.caltavex.mytoodle.provider.TasksContract;
import com.caltavex.mytoodle.provider.ToodledoContentProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContextSpinnerAdapter extends AsyncSpinnerAdapter<NamedItem> {

	/**
	 * Bit flags combined into the flags argument; for example showAll|reverse (1|8 = 9) adds All
	 * Tasks first and then reverses the whole list, so it ends up last.
	 */
	public static int showAll = 1;
	public static int showNone = 2;
	public static int showNoneLast = 4;
	public static int reverse = 8;

	private ToodledoContentProvider provider;
	private int flags;
	private String accountName = null;
	private boolean badges = false;

	public ContextSpinnerAdapter(Context context, int resource, int flags, String accountName) {
		super(context, resource, ContextTable.contentUri);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.flags = flags;
		this.accountName = accountName;
		this.badges = false; 
		reload();
	}

	/**
	 * Badge mode swaps in a dropdown row with a badge view and also registers an observer on the
	 * tasks URI, since badge counts depend on tasks rather than on the context table.
	 */
	public ContextSpinnerAdapter(Context context, int resource, int flags, String accountName, boolean badges) {
		super(context, resource, ContextTable.contentUri);
		if (badges) {
			setDropDownViewResource(R.layout.navigation_spinner_dropdown_item_with_badge);
			registerObserver(context, TasksContract.contentUri);
		} else {
			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
		this.flags = flags;
		this.accountName = accountName;
		this.badges = badges;
		reload();
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
		reload();
	}

	@Override
	protected List<NamedItem> loadItems() {
		String selection = "localdeleted=0";
		List<String> selectionArgs = new ArrayList<String>();
		if (accountName!=null) {
			selection = selection + " AND account=?";
			selectionArgs.add(accountName);
		}

		List<NamedItem> items = new ArrayList<NamedItem>();

		Cursor cursor = null;
		if (provider != null) {
			cursor = provider.query(ContextTable.contentUri, new String[] { "serverid", "name" },
					selection, selectionArgs.toArray(new String[] {}), "LOWER(name)");
		} else {
			cursor = getContext().getContentResolver().query(ContextTable.contentUri,
					new String[] { "serverid", "name" }, selection,
					selectionArgs.toArray(new String[] {}), "LOWER(name)");
		}
		if ((flags & showAll) > 0) {
			items.add(new NamedItem(-1, "All Tasks"));
		}
		if ((flags & showNone) > 0) {
			items.add(new NamedItem(0, "No Context"));
		}

		// Rows with a null server id are skipped; the fixed entries added before and after this
		// loop keep their place around the sorted contexts until reverse is applied.
		while (cursor.moveToNext()) {
			if (!cursor.isNull(0)) {
				items.add(new NamedItem(cursor.getLong(0), cursor.getString(1)));
			}
		}

		if ((flags & showNoneLast) > 0) {
			items.add(new NamedItem(0, "No Context"));
		}

		if ((flags & reverse) != 0) {
			Collections.reverse(items);
		}

		BadgeCounter counter = BadgeCounter.getInstance();
		counter.init(getContext());
		
		for (NamedItem item : items) {
			if (badges) {
				int filteredCount = counter.getFilteredContextCount(String.valueOf(item.id));
				int count = counter.getContextCount(String.valueOf(item.id));
				// A badge shows the full count alone unless the filter hides some tasks; 3
				// filtered out of 10 gives "3/10".
				if (filteredCount>=count) {
					item.badge = String.valueOf(count);
				} else {
					item.badge = String.valueOf(filteredCount) + "/" + String.valueOf(count);
				}
			}
		}
		
		cursor.close();
		return items;
	}
	
	@Override
	protected boolean usesBadge() {
		return badges;
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).id;
	}

	/**
	 * Linear scan by id; an id not in the list falls back to position 0, the first entry.
	 */
	public int findPosition(long id) {
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i).id == id) {
				return i;
			}
		}
		return 0;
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

}
