/*
 * Builds the entries of a tag spinner from the tag table. The entries can carry task-count badges.
 * loadItems queries tag rows that are neither locally deleted nor completed. extractTags splits
 * and de-duplicates those tags. applyFilterFlags adds the synthetic All Tasks and No Tag entries
 * and may reverse the order. BadgeCounter then fills in the badges. Both constructors set
 * filterFlags and showBadges before they call reload, because loadItems reads both.
 * getDropDownView draws the badge layout only when showBadges is set.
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
import com.caltavex.mytoodle.provider.TagTable;
import com.caltavex.mytoodle.provider.TasksContract;
import com.caltavex.mytoodle.provider.ToodledoContentProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class TagSpinnerAdapter extends AsyncSpinnerAdapter<NamedItem> {
	/**
	 * The flags are distinct powers of two, combined with | into filterFlags and tested with &.
	 */
	public static int FLAG_ALL_TASKS = 1;
	public static int FLAG_NO_TAG_TOP = 2;
	public static int FLAG_NO_TAG_BOTTOM = 4;
	public static int FLAG_REVERSE = 8;
	public static int FLAG_HIDE_NO_TAG = 16;
	public static int FLAG_SPLIT_TAGS = 32;
	private boolean showBadges = false;
	private ToodledoContentProvider tagProvider;
	private int filterFlags;
	
    public TagSpinnerAdapter(Context context, int textViewResourceId, int filterFlags) {
    	super(context, textViewResourceId, TagTable.contentUri);
    	setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	showBadges = false;
    	this.filterFlags = filterFlags;
        reload();
    }
    
	public TagSpinnerAdapter(Context context, int textViewResourceId, int filterFlags, boolean showBadges) {
		super(context, textViewResourceId, TagTable.contentUri);
		if (showBadges) {
			setDropDownViewResource(R.layout.navigation_spinner_dropdown_item_with_badge);
			// Badge counts depend on task rows, so the tasks URI is registered as well as the tag
			// URI passed to super.
			registerObserver(context, TasksContract.contentUri);
		} else {
			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
		this.showBadges = showBadges;
		this.filterFlags = filterFlags;
		reload();
	}

	@Override
	protected List<NamedItem> loadItems() {
		BadgeCounter counter = BadgeCounter.getInstance();
		counter.init(getContext());
		Cursor cursor;
		// Both branches run the same query, sorted by lower-cased tag.
		if (tagProvider != null) {
			cursor = tagProvider.query(TagTable.contentUri, new String[]{"tag"}, 
					"localdeleted=? AND completed=? ",
					new String[] {"0", "0"}, 
					"LOWER(tag)");			
		} else {
			cursor = getContext().getContentResolver().query(TagTable.contentUri, new String[]{"tag"}, 
					"localdeleted=? AND completed=? ",
					new String[] {"0", "0"}, 
					"LOWER(tag)");
		}
		ArrayList<NamedItem> tagsWithID = new ArrayList<NamedItem>();		
		// Splitting is on when ALL_TASKS, HIDE_NO_TAG or SPLIT_TAGS is set. With only NO_TAG_TOP
		// (flags 2), a stored value like "a, b" stays one tag.
		List<String> tags = extractTags(cursor, (filterFlags & FLAG_ALL_TASKS) > 0 || (filterFlags & FLAG_HIDE_NO_TAG) > 0 || (filterFlags & FLAG_SPLIT_TAGS) > 0);
		for(String tag : tags) {
			// The id is the String hashCode, which is fixed for a given text, so an entry keeps
			// its id across reloads.
			tagsWithID.add(new NamedItem(tag.hashCode(), tag));
		}
		// The synthetic entries are added before the badge loop, so they get counts too.
		applyFilterFlags(tagsWithID);
		for(NamedItem tag : tagsWithID) {
			if (showBadges) {
				// Badge shows the total, or "filtered/total" when fewer are shown
				int totalCount = counter.getTagCount(tag);
				int filteredCount = counter.getFilteredTagCount(tag);
				// For example, 3 filtered out of 5 in total gives "3/5", and 5 of 5 gives "5".
				if (filteredCount >= totalCount) {
					tag.badge = String.valueOf(totalCount);
				} else {
					tag.badge = String.valueOf(filteredCount) + "/" + String.valueOf(totalCount);
				}
			}
		}
		cursor.close();
		return tagsWithID;
	}
	
	private void applyFilterFlags(ArrayList<NamedItem> list) {
		// HIDE_NO_TAG suppresses All Tasks as well as No Tag. Example: flags 1|2 gives [All Tasks,
		// No Tag, a, b], because No Tag is inserted at 0 first and All Tasks then goes in front of
		// it.
		if ((filterFlags & FLAG_HIDE_NO_TAG) == 0) {
			if ((filterFlags & FLAG_NO_TAG_TOP) > 0) {
				list.add(0, new NamedItem(0, "No Tag"));
			}
			if ((filterFlags & FLAG_ALL_TASKS) > 0) {
				list.add(0, new NamedItem(-1, "All Tasks"));
			}
			if ((filterFlags & FLAG_NO_TAG_BOTTOM) > 0) {
				list.add(new NamedItem(0, "No Tag"));
			}
		}
		if ((filterFlags & FLAG_REVERSE) != 0) {
			// The list is reversed after the insertions, so the synthetic entries move too. Flags
			// 11 give [b, a, No Tag, All Tasks].
			Collections.reverse(list);
		}
	}
	
	private ArrayList<String> extractTags(Cursor cursor, boolean split) {
		ArrayList<String> result = new ArrayList<String>();
		// When splitting, the key is lower-cased, so "Work" and "work" keep only the first
		// spelling seen. Without splitting, only exact duplicates are dropped.
		HashSet<String> seen = new HashSet<String>();
		while (cursor.moveToNext()) {
			if (!cursor.isNull(0)) {
				// Split up tags by comma
				String tagsString = cursor.getString(0);
				String[] tags;
				// A value is split only if splitting is on and the value contains a comma.
				if (!(split && tagsString.contains(","))) {
					tags = new String[] {tagsString};
				} else {
					tags = tagsString.split(",");
				}			
				for (String tag : tags) {
					tag = tag.trim();
					String key = split ? tag.toLowerCase() : tag;
					// Pieces that are empty after trimming are skipped, so "a,,b" yields a and b.
					if (key.length() > 0 && !seen.contains(key)) {
						result.add(tag);
						seen.add(key);
					}
				}
			}
		}
		// Split pieces break the query's order, so the whole list is sorted again, ignoring case.
		Collections.sort(result, String.CASE_INSENSITIVE_ORDER);
		return result;
	}
	
	@Override
	public long getItemId(int position) {
		return getItem(position).id;
	}
	
	public int findPositionById(long id) {
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i).id == id) {
				return i;
			}
		}
		// With no match the result is 0, the first entry, never -1.
		return 0;
	}
	
	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {
		// Without badges, the dropdown item set in the constructor is used.
		if (!showBadges) {
			return super.getDropDownView(position, convertView, parent);
		}
		if (convertView == null) {
			// A recycled view is reused as is and is expected to have the badge layout.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.navigation_spinner_dropdown_item_with_badge, parent, false);
		}

		// Set values into the view
		TextView text1 = (TextView)convertView.findViewById(R.id.text1);
		TextView badge = (TextView)convertView.findViewById(R.id.badge);
		text1.setText(getItem(position).toString());
		badge.setText(getItem(position).badge);
		return convertView;
	}

	@Override
	protected boolean usesBadge() {
		return true;
	}
}
