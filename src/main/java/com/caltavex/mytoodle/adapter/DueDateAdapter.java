/*
 * Offers a fixed list of due-date choices with codes 0 to 5; getItemId returns that code rather
 * than the position, so a selection is read back as the code.
 */
package com.caltavex.mytoodle.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.caltavex.mytoodle.ListItem;

public class DueDateAdapter extends ArrayAdapter<ListItem> {
	public DueDateAdapter(Context context, int resource) {
		super(context, resource);
		
		add(new ListItem(0, "None"));
		add(new ListItem(1, "Today"));
		add(new ListItem(2, "Tomorrow"));
		add(new ListItem(3, "In Two Days"));
		add(new ListItem(4, "Next Week"));
		add(new ListItem(5, "Next Month"));
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).id;
	}

}
