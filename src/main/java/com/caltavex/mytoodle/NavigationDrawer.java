/*
 * Builds and runs an expandable navigation drawer. Group 0 is an account header, groups 1 and 2
 * are Tasks and Notes with children from the given adapters, and later groups are whichever of
 * Outlines, Habits and Lists the application has turned on. The constructor wires the list, the
 * drawer toggle, the adapter and the click listeners, in that order. Clicks and the drawer-opened
 * event go to DrawerCallbacks and to the static selectedGroup and selectedChild, which the adapter
 * reads when it colors groups and children. The owning activity must pass its onPostCreate,
 * onConfigurationChanged and options-item events here to keep the toggle in step.
 */
package com.caltavex.mytoodle;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.caltavex.mytoodle.adapter.AccountAdapter;
import com.caltavex.mytoodle.util.IconFont;

import java.util.ArrayList;

public class NavigationDrawer implements AdapterView.OnItemSelectedListener {
	/**
	 * Static, so every drawer instance shares them. selectedGroup holds a section number, 1 for
	 * Tasks up to 5 for Lists. selectedChild is a child position that only counts when the group
	 * is 1 or 2.
	 */
	private static int selectedGroup = 0;
	private static int selectedChild = 0;

	private DrawerLayout drawerLayout;
	private ExpandableListView drawerList;
	private ActionBarDrawerToggle drawerToggle;
	private AppCompatActivity activity;
	private DrawerCallbacks listener;
	/**
	 * Loaded once from the assets and applied to every minicon and indicator; their glyph text
	 * comes from IconFont.
	 */
	private final Typeface iconTypeface;

	public NavigationDrawer(AppCompatActivity ownerActivity, DrawerCallbacks callbacks, ListAdapter tasks,
							ListAdapter notes, ListAdapter outlines, ListAdapter habits, ListAdapter lists) {
		activity = ownerActivity;
		listener = callbacks;
		iconTypeface = Typeface.createFromAsset(activity.getAssets(), "minicons.ttf");

		// Set Up Drawer List
		drawerList = (ExpandableListView) ownerActivity.findViewById(R.id.left_drawer);
		// The built-in arrow is removed because each group view draws its own expand indicator.
		drawerList.setGroupIndicator(null);
		drawerList.setDividerHeight(1);

		// Set up layout
		drawerLayout = (DrawerLayout) ownerActivity.findViewById(R.id.drawer_layout);
		// setupDrawerToggle reads drawerLayout, so the layout is found first, and the toggle must
		// exist before it is registered as the drawer listener.
		setupDrawerToggle(ownerActivity);
		drawerLayout.setDrawerListener(drawerToggle);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		setAdapters(tasks, notes, outlines, habits, lists);
		setupClickListeners();
	}

	/**
	 * The list index is the group position. A disabled area takes no group, so the ones after it
	 * move up; sectionOf turns a group position back into the section number (Tasks 1, Notes 2,
	 * Outlines 3, Habits 4, Lists 5) that sectionTitles, the group listener and styleGroup use.
	 */
	private void setAdapters(ListAdapter tasks, ListAdapter notes, ListAdapter outlines, ListAdapter habits, ListAdapter lists) {
		final ArrayList<ListAdapter> adapters = new ArrayList<ListAdapter>();

		// Group 0 never shows children, since getChildrenCount returns 0 for it, so tasks here
		// only fills the slot.
		adapters.add(0, tasks); // Blank section for Account
		adapters.add(1, tasks);
		adapters.add(2, notes);
		final ToodledoApplication globalState = (ToodledoApplication) activity.getApplication();
		// The optional groups are appended, so with Outlines off but Habits on, Habits sits at
		// group 3.
		if (globalState.isOutlinesEnabled()) adapters.add(outlines);
		if (globalState.isHabitsEnabled()) adapters.add(habits);
		if (globalState.isListsEnabled()) adapters.add(lists);

		final DrawerAdapter adapter = new DrawerAdapter(adapters);
		drawerList.setAdapter(adapter);
	}

	/**
	 * Shifts past disabled areas in order. With Outlines off and Habits on, group 3 becomes 4
	 * (Habits) and group 4 becomes 5 (Lists). With both off, group 3 passes both checks and
	 * becomes 5. Lists is last, so turning it off shifts nothing.
	 */
	private int sectionOf(int groupPosition) {
		final ToodledoApplication globalState = (ToodledoApplication) activity.getApplication();
		int section = groupPosition;
		if (section >= 3 && !globalState.isOutlinesEnabled()) section++;
		if (section >= 4 && !globalState.isHabitsEnabled()) section++;
		return section;
	}

	private void setupClickListeners() {
		// Handle Clicks Here
		drawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				drawerLayout.closeDrawers(); // hide drawer when an item is selected

				// Raw group positions work here because Tasks and Notes are never removed and stay
				// at 1 and 2. childPosition is passed both as the position and as the id.
				switch (groupPosition) {
				case 1:
					selectedGroup = 1;
					selectedChild = childPosition;
					listener.openTaskFilter(childPosition, childPosition);
					break;
				case 2:
					selectedGroup = 2;
					selectedChild = childPosition;
					listener.openNoteFilter(childPosition, childPosition);
					break;
				default:
					return false;
				}
				// The child's packed position is turned into its flat row in the list, so that row
				// can be marked checked.
				parent.setItemChecked(parent.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition,
						childPosition)), true);
				return false;
			}
		});

		drawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// A click on an expanded group collapses it, whatever its section, and the click
				// is still consumed by the return true below.
				if (drawerList.isGroupExpanded(groupPosition)) {
					drawerList.collapseGroup(groupPosition);
				} else {
					// Tasks and Notes just expand and keep the drawer open, and the account header
					// swallows the click. Outlines, Habits and Lists record the section, redraw so
					// styleGroup recolors the icons, open the section and close the drawer.
					switch (sectionOf(groupPosition)) {
					case 1:
						drawerList.expandGroup(1);
						return true;
					case 2:
						drawerList.expandGroup(2);
						return true;
					case 0:
						return true;
					case 3:
						selectedGroup = 3;// Outlines
						drawerList.invalidateViews();
						listener.openOutlines(0, 0);
						break;
					case 4:
						selectedGroup = 4;// Habits
						drawerList.invalidateViews();
						listener.openHabits(0, 0);
						break;
					case 5:
						selectedGroup = 5;// Lists
						drawerList.invalidateViews();
						listener.openLists(0, 0);
						break;
					default:
						return false;
					}
					drawerLayout.closeDrawers(); // hide drawer when an item is selected
				}

				// Returning true tells ExpandableListView the click is handled, so it does not
				// expand or collapse the group on its own.
				return true;
			}
		});
	}

	private void setupDrawerToggle(AppCompatActivity owner) {
		// The subclass adds a menu refresh on open and on close, and re-expands the selected group
		// each time the drawer opens.
		drawerToggle = new ActionBarDrawerToggle(owner, drawerLayout, R.drawable.ic_action_menu, R.string.drawer_open,
		/* "close drawer" description */
		R.string.drawer_close) {

		/** Called when a drawer has settled in a completely closed state. */
		@Override
		public void onDrawerClosed(View drawerView) {
			ActivityCompat.invalidateOptionsMenu(activity);
		}

		/** Called when a drawer has settled in a completely open state. */
		@Override
		public void onDrawerOpened(View drawerView) {
			drawerList.setEnabled(false);
			ActivityCompat.invalidateOptionsMenu(activity);
			// Reopening the drawer re-expands Tasks or Notes when one of their children was the
			// last one chosen.
			expandSelectedGroup();
			drawerList.setEnabled(true);
		}
		};
	}

	public void closeDrawer() {
		drawerLayout.closeDrawers();
	}

	/**
	 * Only Tasks and Notes have children to show; passing false to expandGroup skips the
	 * animation.
	 */
	private void expandSelectedGroup() {
		if (selectedGroup == 1) {
			drawerList.expandGroup(1, false);
		} else if (selectedGroup == 2) {
			drawerList.expandGroup(2, false);
		}
	}

	/**
	 * The position is a flat list row, counting group headers and visible children, not a group or
	 * child index.
	 */
	public void selectPosition(int position) {
		drawerList.setSelection(position);
		drawerList.setItemChecked(position, true);
	}

	/**
	 * Does the same as selectPosition.
	 */
	public void highlightPosition(int position) {
		drawerList.setSelection(position);
		drawerList.setItemChecked(position, true);
	}

	public final boolean isDrawerOpen() {
		// DrawerLayout is asked about the list view, which is the drawer here.
		return drawerLayout.isDrawerOpen(drawerList);
	}

	public final boolean onOptionsItemSelected(MenuItem item) {
		// Only the toggle's home-button handling is checked; returning false lets the activity
		// handle the item itself.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}

	/**
	 * Syncs the toggle icon with whether the drawer is currently open.
	 */
	public void onPostCreate(Bundle savedInstanceState) {
		drawerToggle.syncState();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Passes the position and id straight to the callbacks.
		listener.onSelectionChanged(position, id);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Nothing selected. Do nothing.
	}

	public interface DrawerCallbacks {
		public abstract void openTaskFilter(int childPosition, long id);

		public abstract void openNoteFilter(int childPosition, long id);

		public abstract void openOutlines(int childPosition, long id);

		public abstract void openHabits(int childPosition, long id);

		public abstract void openLists(int childPosition, long id);

		public abstract void onSelectionChanged(int position, long id);
	}

    /**
     * Maps each group position to one ListAdapter from the shared list. Group 0 is drawn as the
     * account header, and every other group is styled by its section number.
     */
    public class DrawerAdapter extends BaseExpandableListAdapter implements ExpandableListAdapter {
		/**
		 * Indexed by group position and also used as the icon key for IconFont. The empty
		 * title belongs to the account header.
		 */
		private String[] sectionTitles = { "", "Tasks", "Notes", "Outlines", "Habits", "Lists" };
		/**
		 * The same list setAdapters built, so its order defines the group positions.
		 */
		private ArrayList<ListAdapter> adapters;

		public DrawerAdapter(ArrayList<ListAdapter> list) {
			adapters = list;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return adapters.get(groupPosition).getItem(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Each group gets a block of 10,000 ids starting one block up: group 2, child 3 gives
			// 2 × 10,000 + 10,000 + 3 = 30,003. The ids stay distinct while a group has fewer than
			// 10,000 children.
			return groupPosition * 10_000 + 10_000 + childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			if (groupPosition == 0)
				return 0; // Return 0 for blank section.
			return adapters.get(groupPosition).getCount();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return adapters.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return adapters.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Group 1 gives 1 × 10,000 + 10,000 = 20,000.
			return groupPosition * 10_000 + 10_000;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.drawer_list_header, parent, false);
			}
			final TextView account = (TextView) convertView.findViewById(R.id.account);
			final TextView textView = (TextView) convertView.findViewById(R.id.text1);
			final TextView minicon = (TextView) convertView.findViewById(R.id.group_minicon);
			final TextView indicator = (TextView) convertView.findViewById(R.id.group_indicator);

			// The title and icon follow the section number, while the expand indicator uses the
			// raw position, since only groups 1 and 2 can expand.
			if (groupPosition == 0) {
				bindAccountHeader(convertView, account, textView, minicon, indicator);
			} else {
				styleGroup(sectionOf(groupPosition), convertView, account, textView, minicon, indicator);
				// This runs after styleGroup, which makes the indicator visible, so for groups
				// other than 1 and 2 the hiding done here has the last word.
				setGroupStatus(groupPosition, indicator);
			}
			return convertView;
		}

		private void setGroupStatus(int groupPosition, TextView indicator) {
			switch (groupPosition) {
			case 1:
				if (drawerList.isGroupExpanded(1)) {
					indicator.setText(IconFont.getGlyphByAlias("Expanded"));
				} else {
					indicator.setText(IconFont.getGlyphByAlias("Collapsed"));
				}
				break;
			case 2:
				if (drawerList.isGroupExpanded(2)) {
					indicator.setText(IconFont.getGlyphByAlias("Expanded"));
				} else {
					indicator.setText(IconFont.getGlyphByAlias("Collapsed"));
				}
				break;
			default:
				indicator.setVisibility(View.INVISIBLE);
			}
		}

		/**
		 * Its groupPosition parameter is the section number from sectionOf, used to index
		 * sectionTitles and compared with selectedGroup.
		 */
		private void styleGroup(int groupPosition, View convertView, final TextView account, final TextView textView,
				final TextView minicon, final TextView indicator) {
			// A recycled view may have been the account header, so its background and hidden text
			// views are reset before styling.
			convertView.setBackgroundResource(0);
			account.setVisibility(View.GONE);
			textView.setVisibility(View.VISIBLE);
			minicon.setVisibility(View.VISIBLE);
			indicator.setVisibility(View.VISIBLE);
			textView.setText(sectionTitles[groupPosition]);
			minicon.setTypeface(iconTypeface);
			indicator.setTypeface(iconTypeface);
			// The selected section's icon gets the highlight color; all others get the plain one.
			if (groupPosition == selectedGroup) {
				minicon.setTextColor(Color.parseColor("#E49E26"));
			} else {
				minicon.setTextColor(Color.parseColor("#1B75BC"));
			}
			// Section titles double as IconFont aliases.
			minicon.setText(IconFont.getGlyphByAlias(sectionTitles[groupPosition]));
		}

		private void bindAccountHeader(View convertView, final TextView account, final TextView textView,
				final TextView minicon, final TextView indicator) {
			// With no account name, binding the header starts MainActivity and finishes this
			// activity, once: later binds find it finishing. The recycled view is returned without
			// account text.
			if (AccountAdapter.firstAccountName(activity) == null) {
				if (activity.isFinishing())
					return;
				Toast.makeText(activity, "User not logged in.", Toast.LENGTH_LONG).show();
				activity.startActivity(new Intent(activity, MainActivity.class));
				activity.finish();
			} else {
				account.setVisibility(View.VISIBLE);
				account.setText(AccountAdapter.firstAccountName(activity));
				textView.setVisibility(View.GONE);
				minicon.setVisibility(View.GONE);
				indicator.setVisibility(View.GONE);
				convertView.setBackgroundResource(R.drawable.account_bg);
			}
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// The account header is never selectable; every child of the other groups is.
			if (groupPosition == 0)
				return false;
			return true;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.drawer_list_item, parent, false);
			}
			final TextView textView = (TextView) convertView.findViewById(R.id.text1);
			final TextView minicon = (TextView) convertView.findViewById(R.id.child_minicon);
			// The item's toString is both the label and the IconFont alias for its icon.
			final String name = adapters.get(groupPosition).getItem(childPosition).toString();
			textView.setText(name);
			minicon.setTypeface(iconTypeface);
			minicon.setText(IconFont.getGlyphByAlias(name));
			styleChild(groupPosition, childPosition, textView, minicon);
			return convertView;
		}

		/**
		 * Within Tasks or Notes, the child at selectedChild is black when that group is the
		 * selected one, and every other child is dark gray. Children of other groups get no color
		 * here.
		 */
		private void styleChild(int groupPosition, int childPosition, final TextView textView, final TextView minicon) {
			switch (groupPosition) {
			case 1:
				if (selectedGroup == 1) {
					if (childPosition == selectedChild) {
						textView.setTextColor(activity.getResources().getColor(android.R.color.black));
						minicon.setTextColor(activity.getResources().getColor(android.R.color.black));
					} else {
						textView.setTextColor(activity.getResources().getColor(R.color.darkgray));
						minicon.setTextColor(activity.getResources().getColor(R.color.darkgray));
					}
				} else {
					textView.setTextColor(activity.getResources().getColor(R.color.darkgray));
					minicon.setTextColor(activity.getResources().getColor(R.color.darkgray));
				}
				break;
			case 2:
				if (selectedGroup == 2) {
					if (childPosition == selectedChild) {
						textView.setTextColor(activity.getResources().getColor(android.R.color.black));
						minicon.setTextColor(activity.getResources().getColor(android.R.color.black));
					} else {
						textView.setTextColor(activity.getResources().getColor(R.color.darkgray));
						minicon.setTextColor(activity.getResources().getColor(R.color.darkgray));
					}
				} else {
					textView.setTextColor(activity.getResources().getColor(R.color.darkgray));
					minicon.setTextColor(activity.getResources().getColor(R.color.darkgray));
				}
				break;
			}
		}

		@Override
		public boolean areAllItemsEnabled() {
			// False because group 0 is not selectable.
			return false;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public void onGroupCollapsed(int groupPosition) {

		}

		@Override
		public long getCombinedChildId(long groupId, long childId) {
			// Group 1, child 0 has groupId 20,000 and childId 20,000, giving 20,000 × 1,000 +
			// 1,000 + 20,000 = 20,021,000.
			return groupId * 1000 + 1000 + childId;
		}

		@Override
		public long getCombinedGroupId(long groupId) {
			// Group 1's id of 20,000 gives 20,000 × 100 + 100 = 2,000,100.
			return groupId * 100 + 100;
		}
	}
}
