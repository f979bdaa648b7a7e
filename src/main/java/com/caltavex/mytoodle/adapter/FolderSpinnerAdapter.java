/*
 * Builds the list behind a folder picker. loadItems queries the non-deleted folders, optionally
 * for one account, in their stored order, and drops archived ones according to the hideCurrent
 * flag. It then adds optional fixed entries and, in badge mode, attaches counts from the shared
 * BadgeCounter. One constructor takes a currentId, and that folder is shown grey and disabled in
 * the dropdown so it cannot be chosen again. setAccountName and the constructors store their
 * settings before calling reload.
 */
package com.caltavex.mytoodle.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltavex.mytoodle.NamedItem;
import com.caltavex.mytoodle.R;
import com.caltavex.mytoodle.provider.BadgeCounter;
import com.caltavex.mytoodle.provider.FolderTable;
import com.caltavex.mytoodle.provider.TasksContract;
import com.caltavex.mytoodle.provider.ToodledoContentProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FolderSpinnerAdapter extends AsyncSpinnerAdapter<NamedItem> {

	/**
	 * Bit flags: showAll 1, showNoFolder 2, showNoFolderLast 4, reverse 8, hideCurrent 16; for
	 * example flags 2|16 = 18 adds No Folder first and hides every archived folder other than
	 * currentId.
	 */
	public static int showAll = 1;
	public static int showNoFolder = 2;
	public static int showNoFolderLast = 4;
	public static int reverse = 8;
	public static int hideCurrent = 16;

	private ToodledoContentProvider provider;

	private int flags;
	private String accountName = null;
	private boolean badges = false;
	
	/**
	 * -999 matches neither fixed entry (-1 or 0), so when no current folder is given nothing is
	 * greyed or disabled unless a folder has that server id.
	 */
	private long currentId = -999;

	public FolderSpinnerAdapter(Context context, int resource, int flags, String accountName) {
		super(context, resource, FolderTable.contentUri);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.flags = flags;
		this.accountName = accountName;
		this.badges = false; 
		reload();
	}

	/**
	 * currentId is unboxed on assignment, so passing null throws a NullPointerException.
	 */
	public FolderSpinnerAdapter(Context context, int resource, int flags, String accountName, Long currentId) {
		super(context, resource, FolderTable.contentUri);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.flags = flags;
		this.accountName = accountName;
		this.badges = false; 
		this.currentId = currentId;
		reload();
	}

	public FolderSpinnerAdapter(Context context, int resource, int flags, String accountName, boolean badges) {
		super(context, resource, FolderTable.contentUri);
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
	
	// archived folders are left out only when hideCurrent is set, except the current one
	private boolean shouldShow(int isArchived, long id) {
		return 
				(isArchived==0)
				||
				(((flags&hideCurrent)==0) || id==currentId);
	}

	@Override
	protected List<NamedItem> loadItems() {
		String selection = "localdeleted=?";
		List<String> selectionArgs = new ArrayList<String>();
		selectionArgs.add("0");
		if (accountName!=null) {
			selection = selection + " AND account=?";
			selectionArgs.add(accountName);
		}

		Cursor cursor = null;
		if (provider != null) {
			cursor = provider.query(FolderTable.contentUri, new String[] { "serverid", "name", "ord" },
					selection, selectionArgs.toArray(new String[] {}), "LOWER(name)");
		} else {
			// The archive flag is read from the column named achived at index 3; rows come back
			// sorted by ord2, and ord2 is also stored as each item's order value.
			cursor = getContext().getContentResolver().query(FolderTable.contentUri,
					new String[] { "serverid", "name", "ord2", "achived" }, selection, selectionArgs.toArray(new String[] {}), "ord2");
		}

		List<NamedItem> items = new ArrayList<NamedItem>();

		if ((flags & showAll) > 0) {
			items.add(new NamedItem(-1, "All Tasks", 0));
		}

		if ((flags & showNoFolder) > 0) {
			items.add(new NamedItem(0, "No Folder", 0));
		}
		
		while (cursor.moveToNext()) {
			// Rows with a null server id are skipped, as are folders that shouldShow rejects.
			if (!cursor.isNull(0)) {
				long id = cursor.getLong(0);
				String name = cursor.getString(1);
				int ord = cursor.getInt(2);
				int isArchived = cursor.getInt(3);
				if (shouldShow(isArchived, id)) {
					items.add(new NamedItem(id, name, ord));
				}
			}
		}

		if ((flags & showNoFolderLast) > 0) {
			items.add(new NamedItem(0, "No Folder", 0));
		}
		
		if ((flags & reverse) > 0) {
			Collections.reverse(items);
		}
		
		BadgeCounter counter = BadgeCounter.getInstance();
		counter.init(getContext());
		
		for (NamedItem item : items) {
			if (badges) {
				int filteredCount = counter.getFilteredFolderCount(String.valueOf(item.id));
				int count = counter.getFolderCount(String.valueOf(item.id));
				// The full count is shown alone unless the filter hides some tasks; 4 filtered out
				// of 6 gives "4/6".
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
	public long getItemId(int position) {
		return getItem(position).id;
	}

	/**
	 * Linear scan; an id not in the list returns 0, which selects the first entry.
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
			TextView tv = (TextView)v;
			// Outside badge mode, the current folder's row is greyed and every other row is set to
			// black, which also resets recycled rows; badge mode applies no colour.
			if (getItem(position).id == currentId) {
				tv.setTextColor(Color.GRAY);
			} else {
				tv.setTextColor(Color.BLACK);
			}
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

	/**
	 * Disables exactly the rows whose id equals currentId, which pairs with the grey text so the
	 * current folder can be seen but not selected.
	 */
	@Override
	public boolean isEnabled(int position) {
        return (getItem(position).id==currentId)?false:true;
    }
	
}
