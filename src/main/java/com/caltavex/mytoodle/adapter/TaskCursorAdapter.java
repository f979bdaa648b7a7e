/*
 * Binds task rows from a cursor into list item views. It also supplies sticky section headers, a
 * SectionIndexer, and gating for pull-to-refresh. changeCursor and swapCursor clear the overrides
 * and, when the store is indented, rebuild the cursor through IndentedCursorBuilder. They bind the
 * result to the current SortOption, which then answers every section query, header label and
 * header count. bindView reads each row into a TaskWrapper and substitutes any task registered
 * with addOverride. It then fills the title, meta fields, indent, star, completion box and icons.
 * The star and completion listeners report changes to TaskListActivity.
 */
package com.caltavex.mytoodle.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.caltavex.mytoodle.CompatUtils;
import com.caltavex.mytoodle.ListSortManager;
import com.caltavex.mytoodle.R;
import com.caltavex.mytoodle.SpanInfo;
import com.caltavex.mytoodle.TaskListActivity;
import com.caltavex.mytoodle.TaskMetaFormatter;
import com.caltavex.mytoodle.provider.IndentedCursorBuilder;
import com.caltavex.mytoodle.provider.TaskWrapper;
import com.caltavex.mytoodle.sort.SortOption;
import com.caltavex.mytoodle.toodledo.model.Task;
import com.google.common.base.Strings;

public class TaskCursorAdapter extends CursorAdapter implements AbsListView.OnScrollListener,
		SectionIndexer, SectionHeaderAdapter {
	private TaskListActivity activity;
	private LayoutInflater inflater;
	private ListSortManager controller;
	private Typeface typeface;

	private int metaTextSize;
	private int titleTextSize;
	private SharedPreferences prefs;
	private int rowMinHeight;
	private int headerBackground;
	private int headerTextColor;
	private TaskMetaFormatter metaFormatter;
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * Tasks keyed by task id that replace cursor data in bindView. They last until clearOverrides,
	 * changeCursor or swapCursor clears them.
	 */
	private SparseArray<TaskWrapper> overrideRows = new SparseArray<TaskWrapper>();

	public TaskCursorAdapter(TaskListActivity activity,
			ListSortManager controller) {
		super(activity, null, 0);
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		headerBackground = activity.getResources().getColor(R.color.pinned_header_background);
		headerTextColor = activity.getResources().getColor(R.color.pinned_header_text);
		this.inflater = LayoutInflater.from(activity);
		this.controller = controller;
		this.activity = activity;
		metaFormatter = new TaskMetaFormatter(this.activity);
		// Icon font used by bindMeta for the meta icon glyphs.
		typeface = Typeface.createFromAsset(this.activity.getAssets(), "minicons.ttf");
		// Must run after prefs and activity are set, since it reads prefs and dpToPx uses
		// activity.
		loadPreferences();
	}

	@Override
	public void changeCursor(Cursor cursor) {
		// Overrides are dropped because a new cursor brings fresh task data.
		overrideRows.clear();
		Cursor filteredCursor = null;

		if (controller.getStore().isIndented()) {
			filteredCursor = buildFilteredCursor(cursor);
			// The copy holds every row and is the cursor kept and later closed, so the source is closed now.
			if (cursor != null) cursor.close();
		}

		SortOption sectioner = controller.getSortedItems();
		// The sectioner is bound before super.changeCursor, which notifies observers, so the
		// list's section queries already see the new rows when it redraws.
		sectioner.bindCursor(filteredCursor != null ? filteredCursor : cursor, controller.getStore().isIndented());
		
		super.changeCursor(filteredCursor != null ? filteredCursor : cursor);
	}
	
	@Override
	public Cursor swapCursor(Cursor cursor) {
		overrideRows.clear();
		Cursor filteredCursor = null;
		if (controller.getStore().isIndented()) {
			filteredCursor = buildFilteredCursor(cursor);
		}
		SortOption sectioner = controller.getSortedItems();
		// Same steps as changeCursor, except that swapCursor closes no cursor: it returns the old
		// one, and the source stays with the caller.
		sectioner.bindCursor(filteredCursor != null ? filteredCursor : cursor, controller.getStore().isIndented());
		return super.swapCursor(filteredCursor != null ? filteredCursor : cursor);
	}

	private Cursor buildFilteredCursor(Cursor cursor) {
		// A null cursor passes through, so clearing the adapter still works and the sectioner is
		// bound to null.
		if (cursor == null) {
            return null;
        }
		IndentedCursorBuilder builder = new IndentedCursorBuilder();
		TaskWrapper task;
		// The read starts from the first row whatever position the cursor had. An empty cursor is
		// after last at once, giving an empty builder.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			task = new TaskWrapper();
			// Each row gets its own TaskWrapper, because the builder receives every object.
			task.readFromCursor(cursor);
			builder.addTask(task);
			cursor.moveToNext();
		}
		return builder.getCursor();
	}

	/** Releases the meta formatter's observers; the adapter is not used after this. */
	public void release() {
		metaFormatter.release();
	}

	public void loadPreferences() {
		// Load display preferences from settings
		titleTextSize = Integer.valueOf(prefs.getString(
				"preference_display_title_size",
				String.valueOf(18)));
		metaTextSize = Integer
				.valueOf(prefs
						.getString(
								"preference_display_meta_information_size",
								String.valueOf(14)));
		int rowDpMinHeight = Integer.valueOf(prefs.getString(
				"preference_display_row_minimum_height",
				String.valueOf(64)));
		// For example, 64 dp at density 2.0 gives 128 px; the cast truncates any fraction.
		rowMinHeight = (int) dpToPx(activity, rowDpMinHeight);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = inflater.inflate(R.layout.task_list_item, parent, false);

		TaskViewHolder holder = new TaskViewHolder();
		holder.titleView = (TextView) view.findViewById(R.id.notebook_title);
		holder.starPaddingBox = (CheckBox) view
				.findViewById(R.id.checkbox_starpadding);
		holder.starBox = (CheckBox) view.findViewById(R.id.checkbox_star);
		holder.completeBox = (CheckBox) view
				.findViewById(R.id.checkbox_complete);
		holder.rightPadding = (TextView) view.findViewById(R.id.right_padding);
		// Only the left padding is replaced by the CompatUtils indent; top, right and bottom stay
		// as inflated.
		int padding = CompatUtils.getCheckBoxIndent(mContext, holder.completeBox);
		holder.completeBox.setPadding(padding,
				holder.completeBox.getPaddingTop(),
				holder.completeBox.getPaddingRight(),
				holder.completeBox.getPaddingBottom());
		holder.itemLayout = (LinearLayout) view.findViewById(R.id.layout_item);
		holder.attachmentIcon = (ImageView) view.findViewById(R.id.attachment);
		holder.alarmIcon = (ImageView) view.findViewById(R.id.alarm);
		holder.childIcon = (ImageView) view.findViewById(R.id.child);
		holder.parentIcon = (ImageView) view.findViewById(R.id.parent);
		holder.timerIcon = (ImageView) view.findViewById(R.id.timer);
		holder.priorityIcon = (ImageView) view.findViewById(R.id.priority);
		holder.sharedIcon = (ImageView) view.findViewById(R.id.shared);

		// Meta fields
		holder.metaViews = new TextView[3];
		holder.metaViews[0] = (TextView) view.findViewById(R.id.meta1);
		holder.metaViews[1] = (TextView) view.findViewById(R.id.meta2);
		holder.metaViews[2] = (TextView) view.findViewById(R.id.meta3);
		holder.metaIconViews = new TextView[3];
		holder.metaIconViews[0] = (TextView) view.findViewById(R.id.meta1_icon);
		holder.metaIconViews[1] = (TextView) view.findViewById(R.id.meta2_icon);
		holder.metaIconViews[2] = (TextView) view.findViewById(R.id.meta3_icon);

		// The holder is stored as the tag, so bindView finds every child without calling
		// findViewById.
		view.setTag(holder);
		return view;
	}
	
	/**
	 * When overrideComplete is not null, it decides the completed look instead of the task's own
	 * field.
	 */
	public static SpanInfo getTitleSpan(Context context, TaskWrapper task, Boolean overrideComplete) {
		// Get completed state
		boolean completed = (overrideComplete != null) ? overrideComplete : task.getTask().completed != 0;

		SpanInfo spanInfo = new SpanInfo();
		spanInfo.text = task.getTask().title;

		// Check for completed
		if (completed) {
			// Completed
			spanInfo.flags = Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG;
			spanInfo.color = context.getResources().getColor(R.color.task_title_completed_color);
		}
		else {
			// Not completed
			spanInfo.flags = Paint.ANTI_ALIAS_FLAG;
			spanInfo.color = context.getResources().getColor(R.color.task_title_color);
		}
		return spanInfo;
	}

	private void bindTitle(TextView view, TaskWrapper task, Boolean overrideComplete) {		
		SpanInfo spanInfo = getTitleSpan(activity, task, overrideComplete);
		view.setText(spanInfo.text);
		view.setPaintFlags(spanInfo.flags);
		view.setTextColor(spanInfo.color);
	}

	private boolean hasParentAbove(Task toodledoTask, Cursor c) {
		boolean found = false;
		if (c == null) {
			return found;
		}
		// The cursor position is saved because the scan below moves the shared cursor. It is
		// restored at the end.
		int position = c.getPosition();
		// The first row cannot have a parent above it.
		if (position == 0) {
			return found;
		}
		long parent = toodledoTask.parent;
		// The scan walks upward, starting with the current row, and passes only rows with the same
		// parent. For rows P(serverid 5), A(parent 5), B(parent 5), the scan from B reaches P and
		// returns true. Any row with a different parent that is not P ends the scan with false.
		while (!c.isBeforeFirst()) {
			long candidateId = c.getLong(c.getColumnIndex("serverid"));
			if (candidateId == parent) {
				found = true;
				break;
			} else {
				long candidateParent = c.getLong(c
						.getColumnIndex("parent"));
				if (candidateParent != parent) {
					break;
				}
			}
			c.moveToPrevious();
		}
		c.moveToPosition(position);
		return found;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final TaskViewHolder holder = (TaskViewHolder) view.getTag();

		// Apply user preferences
		holder.titleView.setTextSize(titleTextSize);
		for (int x = 0; x < 3; x++) {
			holder.metaViews[x].setTextSize(metaTextSize);
		}
		holder.itemLayout.setMinimumHeight(rowMinHeight);

		// Show the title
		final TaskWrapper task = new TaskWrapper();
		task.readFromCursor(cursor);

		// See if we have an override for this task id
		TaskWrapper t = overrideRows.get(task.getId());
		if (t != null) {
			task.setTask(t.getTask());
		}

		// Completion is read after any override, so the title matches the overridden state.
		boolean localCompleted = task.getTask().completed != 0;
		bindTitle(holder.titleView, task, localCompleted);
		bindMeta(holder.metaIconViews, holder.metaViews, task, controller.getSortedItems());
		bindParentIndent(cursor, holder, task);
		bindStar(holder, task);
		bindComplete(holder, task);
		bindIcons(holder, task);
	}

	private void bindComplete(final TaskViewHolder holder, final TaskWrapper task) {
		// The old listener is detached before setChecked. Otherwise, recycling a view would report
		// the previous row's task as changed.
		holder.completeBox.setOnCheckedChangeListener(null);

		// Set the correct checkbox style for this task
        if (task.getTask().repeat.length() != 0 && task.getTask().completed == 0) {
            holder.completeBox.setButtonDrawable(activity.getResources().getDrawable(R.drawable.custom_checkbox1));
		} else {
			holder.completeBox.setButtonDrawable(activity.getResources().getDrawable(R.drawable.custom_checkbox));
		}
		holder.completeBox.setChecked(task.getTask().completed != 0);

		holder.completeBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
						// The title and meta are redrawn right away from isChecked, using the task
						// captured for this bind, without waiting for a new cursor.
						activity.setTaskCompleted(task, isChecked);
						boolean localCompleted = isChecked;
						bindTitle(holder.titleView, task, localCompleted);
						bindMeta(holder.metaIconViews, holder.metaViews, task, controller.getSortedItems());
					}
				});
	}

	private void bindStar(final TaskViewHolder holder, final TaskWrapper task) {
		if (prefs.getBoolean(
				"preference_fields_used_star", false)) {

			// The listener is detached before setChecked for the same recycling reason as the
			// completion box.
			holder.starBox.setOnCheckedChangeListener(null);
			holder.starBox.setVisibility(View.VISIBLE);
			holder.starBox.setChecked(task.getTask().star != 0);
			// The right padding is shown only when the star box is hidden.
			holder.rightPadding.setVisibility(View.GONE);
			holder.starBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								final boolean isChecked) {
							activity.setTaskStarred(task, isChecked);
						}
					});
		} else {
			holder.starBox.setVisibility(View.GONE);
			holder.rightPadding.setVisibility(View.VISIBLE);
		}
	}

	private void bindParentIndent(Cursor cursor, final TaskViewHolder holder,
			final TaskWrapper task) {
		if (controller.getStore().isIndented()) {
			// INVISIBLE keeps the box's space and so indents the row. GONE removes it. A row is
			// indented only when its parent is non-zero and appears directly above it.
			if (task.getTask().parent != 0
					&& hasParentAbove(task.getTask(), cursor)) {
				holder.starPaddingBox.setVisibility(View.INVISIBLE);
			} else {
				holder.starPaddingBox.setVisibility(View.GONE);
			}
		} else {
			holder.starPaddingBox.setVisibility(View.GONE);
		}
	}

	private void bindIcons(final TaskViewHolder holder,
			final TaskWrapper task) {
		bindIconVisibility(holder, task);
		bindPriority(holder, task);
	}

	private void bindIconVisibility(final TaskViewHolder holder,
			final TaskWrapper taskWrapper) {
		holder.attachmentIcon.setVisibility(taskWrapper
				.getTask().note.length() > 0 ? View.VISIBLE : View.GONE);
		holder.alarmIcon.setVisibility(taskWrapper
				.getTask().remind > 0 ? View.VISIBLE : View.GONE);
		holder.childIcon.setVisibility(taskWrapper.subtaskCount > 0 ? View.VISIBLE : View.GONE);
		holder.parentIcon.setVisibility(taskWrapper
				.getTask().parent > 0 ? View.VISIBLE : View.GONE);
		holder.timerIcon.setVisibility(taskWrapper
				.getTask().timeron > 0 ? View.VISIBLE : View.GONE);
		boolean shared = taskWrapper.getTask().shared > 0;
		// A positive localShared replaces the server flag: the task then counts as shared only if
		// localSharedWith is non-empty.
		if (taskWrapper.localShared > 0) {
			shared = !Strings.isNullOrEmpty(taskWrapper.localSharedWith);
		}
		holder.sharedIcon.setVisibility(shared ? View.VISIBLE : View.GONE);
	}

	private void bindPriority(final TaskViewHolder holder,
			final TaskWrapper taskWrapper) {
		if (!prefs.getBoolean(
				"preference_fields_used_priority", false)) {
			// INVISIBLE keeps the icon's space, so titles line up whether or not priority is
			// shown.
			holder.priorityIcon.setVisibility(View.INVISIBLE);
		} else {
			// Use priority
			holder.priorityIcon.setVisibility(View.VISIBLE);			
			switch (taskWrapper.getTask().priority) {
			case -1:
				holder.priorityIcon.setImageResource(R.drawable.ic_task_detail_cell_priority_negative);
				break;
			case 0:
				holder.priorityIcon.setImageResource(R.drawable.ic_task_detail_cell_priority_low);
				break;
			case 1:
				holder.priorityIcon.setImageResource(R.drawable.ic_task_detail_cell_priority_medium);
				break;
			case 2:
				holder.priorityIcon.setImageResource(R.drawable.ic_task_detail_cell_priority_high);
				break;
			case 3:
				holder.priorityIcon.setImageResource(R.drawable.ic_task_detail_cell_priority_top);
				break;
			default:
				// Priorities outside -1 to 3 only log.
				Log.e("TaskCursorAdapter", "Unknown priority.");
				break;
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		boolean enabled = false;
		// Only allow pull-to-refresh while the list is scrolled to the very top
		if (swipeRefresh != null && visibleItemCount != 0) {
			if (view != null && view.getChildCount() > 0) {
				boolean firstItemVisible = (view.getFirstVisiblePosition() == 0);
				// A first row at position 0 with top -12 is partly scrolled off, so refresh stays
				// disabled.
				boolean topOfFirstVisible = (view.getChildAt(0).getTop() == 0);
				enabled = (firstItemVisible && topOfFirstVisible);
			}
			swipeRefresh.setEnabled(enabled);
		}
	}

	/**
	 * @see android.widget.SectionIndexer#getSections()
	 */
	@Override
	public Object[] getSections() {
		// All three SectionIndexer methods ask the SortOption that was last bound in changeCursor
		// or swapCursor.
		SortOption sectioner = controller.getSortedItems();
		return sectioner.getSections();
	}

	/**
	 * @see android.widget.SectionIndexer#getPositionForSection(int)
	 */
	@Override
	public int getPositionForSection(int section) {
		SortOption sectioner = controller.getSortedItems();
		return sectioner.getPositionForSection(section);
	}

	/**
	 * @see android.widget.SectionIndexer#getSectionForPosition(int)
	 */
	@Override
	public int getSectionForPosition(int position) {
		SortOption sectioner = controller.getSortedItems();
		return sectioner.getSectionForPosition(position);
	}

	// Convert display pixels to device pixels using the display metrics
	private float dpToPx(Context context, int dp) {
		Resources r = context.getResources();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				r.getDisplayMetrics());
	}

	public void reloadMetaFieldNames() {
		// Reload all metafield preferences
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(activity);
		// Slots 0 to 2 match the indexes that bindMeta loops over.
		metaFormatter.setMetaSelection(0, prefs.getString(
				"preference_meta_field_1",
				activity.getString(R.string.preference_meta_field_1_default)));
		metaFormatter.setMetaSelection(1, prefs.getString(
				"preference_meta_field_2",
				activity.getString(R.string.preference_meta_field_2_default)));
		metaFormatter.setMetaSelection(2, prefs.getString(
				"preference_meta_field_3",
				activity.getString(R.string.preference_meta_field_3_default)));
	}

	public void bindMeta(TextView[] iconViews, TextView[] metaViews,
			TaskWrapper taskWrapper, SortOption option) {
		// Slots 0 to 2 match the three meta field preferences loaded in reloadMetaFieldNames. key
		// holds the icon glyph.
		for (int x = 0; x < 3; x++) {
			SpanInfo spanInfo = metaFormatter.getMetaValue(x, taskWrapper,
					option);
			metaViews[x].setText(spanInfo.text);
			metaViews[x].setTextColor(spanInfo.color);
			metaViews[x].setVisibility(spanInfo.visibility);
			// The icon glyph is blanked when the value is empty, so no icon shows without text.
			if (spanInfo.text == null || spanInfo.text.length() <= 0) {
				iconViews[x].setText("");
			} else {
				iconViews[x].setText(spanInfo.key);
			}
			// Use mini icons
			iconViews[x].setTypeface(typeface);
			iconViews[x].setTextColor(spanInfo.color);
			iconViews[x].setVisibility(spanInfo.visibility);
		}
	}

	static class TaskViewHolder {
		TextView titleView;
		CheckBox starPaddingBox;
		CheckBox starBox;
		CheckBox completeBox;
		LinearLayout itemLayout;
		ImageView priorityIcon;
		ImageView attachmentIcon;
		ImageView alarmIcon;
		ImageView childIcon;
		ImageView parentIcon;
		ImageView timerIcon;
		ImageView sharedIcon;
		TextView[] metaViews;
		TextView[] metaIconViews;
		TextView rightPadding;
	}

	public void clearOverrides() {
		overrideRows.clear();
	}

	public void addOverride(TaskWrapper taskWrapper) {
		// Replaces any earlier override for the same id. bindView uses it until the overrides are
		// cleared.
		overrideRows.put(taskWrapper.getId(), taskWrapper);
	}

	public void setSwipeRefresh(SwipeRefreshLayout swipeRefresh) {
		this.swipeRefresh = swipeRefresh;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent,
			boolean isCollapsed) {
		// Setup view and holder
		SectionHeaderHolder holder;
		if (convertView == null) {
			holder = new SectionHeaderHolder();
			convertView = inflater.inflate(R.layout.task_and_notebook_list_item_header, parent, false);
			holder.title = (TextView) convertView.findViewById(R.id.text);
			holder.expandIcon = convertView.findViewById(R.id.icon_down);
			holder.collapseIcon = convertView.findViewById(R.id.icon_right);
			holder.countView = (TextView) convertView.findViewById(R.id.count);
			convertView.setTag(holder);
		} else {
			holder = (SectionHeaderHolder) convertView.getTag();
		}

		// Update layout with section data
		int section = getSectionForPosition(position);
		SortOption sortedItems = controller.getSortedItems();
		String sectionName = sortedItems.getLabel(section);
		holder.title.setText(sectionName);

		// Show header for active or inactive depending on collapsed state
		if (isCollapsed) {
			holder.showCollapsed();
		} else {
			holder.showExpanded();
		}
		
		// Display number of tasks
		int sectionCount = 0;
		// The count is the next section's start minus this section's start; the last section runs
		// to getCount. With starts 0, 4, 9 and 12 rows, section 1 has 5 rows and section 2 has 3.
		int start = getPositionForSection(section);
		int end;
		if (section < getSections().length - 1) {
			end = getPositionForSection(section + 1);
		} else {
			end = getCount();
		}
		sectionCount = end - start;
		holder.countView.setText(String.valueOf(sectionCount));
		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		// The plain StickyListHeadersAdapter call always draws the expanded style.
		return getHeaderView(position, convertView, parent, false);
	}
	
	public class SectionHeaderHolder {

		/**
		 * icon_right is shown when collapsed and icon_down when expanded.
		 */
		public View collapseIcon;
		public View expandIcon;
		public TextView title;
		public TextView countView;
		
		public void showExpanded() {
			expandIcon.setVisibility(View.VISIBLE);
			collapseIcon.setVisibility(View.GONE);
		}

		public void showCollapsed() {
			expandIcon.setVisibility(View.GONE);
			collapseIcon.setVisibility(View.VISIBLE);
		}
		
	}

	@Override
	public long getHeaderId(int position) {
		// The header id is the section index, so CollapsibleAdapter keys its collapse state by
		// section index.
		return getSectionForPosition(position);
	}
}
