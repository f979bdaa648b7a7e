/*
 * Spinner adapter over locations that are not locally deleted, optionally limited to one account
 * and sorted case-insensitively by name. Flag bits add an "All Tasks" entry (id -1) and a "No
 * Location" entry (id 0) before or after the rows, and can reverse the whole list. With showBadge,
 * the names become task counts and the adapter reloads on task changes as well as on location
 * changes.
 */
package com.caltavex.mytoodle.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltavex.mytoodle.BadgeItem;
import com.caltavex.mytoodle.R;
import com.caltavex.mytoodle.SpinnerItem;
import com.caltavex.mytoodle.provider.BadgeCounter;
import com.caltavex.mytoodle.provider.LocationTable;
import com.caltavex.mytoodle.provider.TasksContract;
import com.caltavex.mytoodle.provider.ToodledoContentProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocationAdapter extends AsyncSpinnerAdapter<BadgeItem> {

	/**
	 * Each of these four constants is a separate bit, OR-ed into the flags constructor argument.
	 */
	public static int ALL_TASKS_FLAG = 0x1;
	public static int NO_LOCATION_FIRST_FLAG = 0x2;
	public static int NO_LOCATION_LAST_FLAG = 0x4;
	public static int REVERSED_FLAG = 0x8;
	private ToodledoContentProvider provider;

	private String account = null;
	private int flags;
	private boolean showBadge;

	/**
	 * Behaves like the five-argument constructor with showBadge false.
	 */
	public LocationAdapter(Context context, int textViewResourceId, int flags, String _account) {
		super(context, textViewResourceId, LocationTable.contentUri);

		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		this.flags = flags;
		this.account = _account;
		this.showBadge = false;

		reload();
	}

	public LocationAdapter(Context context, int textViewResourceId, int flags, String _account, boolean showBadge) {
		super(context, textViewResourceId, LocationTable.contentUri);

		if (showBadge) {
			setDropDownViewResource(R.layout.navigation_spinner_dropdown_item_with_badge);
			registerObserver(context, TasksContract.contentUri);
		} else {
			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}

		this.flags = flags;
		this.account = _account;
		this.showBadge = showBadge;

		reload();
	}

	/**
	 * Changes the account filter and reloads at once on the calling thread.
	 */
	public void setAccount(String account) {
		this.account = account;
		reload();
	}

	@Override
	protected List<BadgeItem> loadItems() {
		// load locations from database
		// if provider is defined, load using the provider
		ArrayList<String> selectionArgs = new ArrayList<String>();
		String selection = "localdeleted=0";

		// With an account, the selection becomes "localdeleted=0 AND account=?" and the account is
		// its only argument; without one, no arguments are passed.
		if (account != null) {
			selection += " AND account=?";
			selectionArgs.add(account);
		}
		Cursor cursor;
		List<BadgeItem> list = new ArrayList<BadgeItem>();
		if (provider != null)
			cursor = provider.query(LocationTable.contentUri, new String[] { "serverid", "name" }, selection, selectionArgs.toArray(new String[0]),
					"LOWER(name)");
		else
			cursor = getContext().getContentResolver().query(LocationTable.contentUri, new String[] { "serverid", "name" }, selection,
					selectionArgs.toArray(new String[0]), "LOWER(name)");

		// add a sentinel value "All Tasks"
		if ((flags & ALL_TASKS_FLAG) > 0)
			list.add(new BadgeItem(-1, "All Tasks"));

		// A "No Location" entry added here comes after any "All Tasks" entry and before the
		// database rows.
		if ((flags & NO_LOCATION_FIRST_FLAG) > 0)
			list.add(new BadgeItem(0L, "No Location"));

		while (cursor.moveToNext()) {
			if (!cursor.isNull(0))
				list.add(new BadgeItem(cursor.getLong(0), cursor.getString(1)));
		}

		if ((flags & NO_LOCATION_LAST_FLAG) > 0)
			list.add(new BadgeItem(0L, "No Location"));

		// Reversal happens after the sentinels are placed, so they swap ends too. Flags 0xD
		// (ALL_TASKS, NO_LOCATION_LAST, REVERSED) yield No Location, then the locations from Z to
		// A, then All Tasks.
		if ((flags & REVERSED_FLAG) != 0)
			Collections.reverse(list);

		BadgeCounter cnt = BadgeCounter.getInstance();
		cnt.init(getContext());
		for (BadgeItem r : list) {
			if (showBadge) {
				// Counts are looked up by the id as a string, the -1 and 0 sentinels included. The
				// name becomes the total alone when the filtered count reaches it, else
				// "filtered/total".
				int filtered = cnt.getFilteredLocationCount(String.valueOf(r.id));
				int total = cnt.getLocationCount(String.valueOf(r.id));
				if (filtered >= total)
					r.name = String.valueOf(total);
				else
					r.name = String.valueOf(filtered) + "/" + String.valueOf(total);
			}
		}

		cursor.close();
		return list;
	}

	@Override
	public long getItemId(int position) {
		SpinnerItem r = getItem(position);
		return r.id;
	}

	/**
	 * Scans linearly for the first item with the given id. An id that is not present gives 0, the
	 * same result as a match at the first position.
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

			// The badge shows the name, which loadItems replaced with the count text when
			// showBadge is set.
			TextView text1 = (TextView) view.findViewById(R.id.text1);
			TextView badge = (TextView) view.findViewById(R.id.badge);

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
