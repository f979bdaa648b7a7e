/*
 * Spinner adapter over saved searches read from SavedSearchTable in "ord" order, optionally headed
 * by an "All Tasks" entry with id -1. It reloads whenever the saved searches change. With
 * showBadge, each item's name is replaced by its task count text, the adapter also reloads on task
 * changes, and the dropdown shows that text in a badge view.
 */
package com.caltavex.mytoodle.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltavex.mytoodle.R;
import com.caltavex.mytoodle.ExtendedItem;
import com.caltavex.mytoodle.provider.BadgeCounter;
import com.caltavex.mytoodle.provider.SavedSearchTable;
import com.caltavex.mytoodle.provider.TasksContract;
import com.caltavex.mytoodle.filter.SearchQuery;

import java.util.ArrayList;
import java.util.List;

public class ContextAdapter extends AsyncSpinnerAdapter<ExtendedItem> {

	/**
	 * Bit for the flags argument; when set, loadItems puts the "All Tasks" sentinel first.
	 */
	public static int ALL_TASKS_FLAG = 0x1;


	private String account = null;

	private int flags;
	private boolean showBadge = false;

	public ContextAdapter(Context context, int textViewResourceId, int flags, String _account, boolean showBadge) {
		// The saved-search URI is watched in every case; the tasks URI is added below only when
		// badges are shown.
		super(context, textViewResourceId, SavedSearchTable.contentUri);

		if (showBadge) {
			setDropDownViewResource(R.layout.navigation_spinner_dropdown_item_with_badge);
			registerObserver(context, TasksContract.contentUri);
		} else {
			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}

		this.flags = flags;
		this.account = _account;
		this.showBadge = showBadge;

		// Loaded only after the fields are set, because loadItems reads flags and showBadge.
		reload();
	}

	@Override
	protected List<ExtendedItem> loadItems() {
		List<ExtendedItem> list = new ArrayList<ExtendedItem>();

		Cursor cursor = getContext().getContentResolver().query(SavedSearchTable.contentUri,
				new String[] { "serverid", "name", "ord", "bool", "json" }, null, null,
				"ord");

		// add a sentinel value "All Tasks"
		if ((flags & ALL_TASKS_FLAG) > 0)
			list.add(new ExtendedItem(-1L, "All Tasks", 0, "Any", ""));

		while (cursor.moveToNext()) {
			// Rows with a null serverid are skipped.
			if (!cursor.isNull(0)) {
				long id = cursor.getLong(0);
				String name = cursor.getString(1);
				int ordinal = cursor.getInt(2);
				String bool = cursor.getString(3);
				String json = cursor.getString(4);

				list.add(new ExtendedItem(id, name, ordinal, bool, json));
			}
		}
		
		cursor.close();

		BadgeCounter cnt = BadgeCounter.getInstance();
		cnt.init(getContext());
		for (ExtendedItem q : list) {
			if (showBadge) {
				// Whether the search's json holds a checked filter decides if the total includes
				// completed tasks. The name becomes the total alone when the filtered count
				// reaches it, else "filtered/total": filtered 3 of total 10 gives "3/10", and 10
				// of 10 gives "10".
				boolean showCompleted = SearchQuery.containsCheckedFilter(q.json);
				int filtered = cnt.getFilteredListCount(q.id);
				int total = cnt.getListCount(q.id, showCompleted);
				if (filtered >= total)
					q.name = String.valueOf(total);
				else
					q.name = String.valueOf(filtered) + "/" + String.valueOf(total);
			}
		}

		return list;
	}

	@Override
	public long getItemId(int position) {
		// Returns the saved search's server id, or -1 for the sentinel, rather than the position.
		ExtendedItem q = getItem(position);
		return q.id;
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

			// The badge shows the name, which loadItems has overwritten with the count text.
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
