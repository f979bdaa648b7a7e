/*
 * Shows the task list in a sticky-header list backed by a TaskCursorAdapter, loads its rows
 * through loader id 1, and forwards user actions to the activity through TaskListHost. A pull to
 * refresh asks the host to refresh and reapply its view, then restarts loading 800 ms later; the
 * overridden onLoadFinished stops the loader and re-enables the swipe. Context menu items delete,
 * clone, add a subtask to, or promote the pressed task, writing through the content resolver. The
 * activity must implement TaskListHost, and onActivityCreated relies on the views built in
 * onCreateView.
 */
package com.caltavex.mytoodle;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caltavex.mytoodle.adapter.TaskCursorAdapter;
import com.caltavex.mytoodle.onboarding.OnboardingActivity;
import com.caltavex.mytoodle.provider.TaskWrapper;
import com.caltavex.mytoodle.provider.TasksContract;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class TaskListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

	/** Interface to containing activity */
	interface TaskListHost {
		public void onTaskUpdated(TaskWrapper task, boolean reload);
		/* called when a delete was completed */
		public void onTaskDeleted();
		public void onAddTask();
		public void requestRefresh();
		public void reapplyViewBy(); 
		public void onTaskSelected(long id, int position);
		public void onAddSubtask(Uri uri); 
		public ListSortManager getNavigationState();
		public void onTasksLoaded(Cursor result);
	}

	/**
	 * Set in onAttach, before any view exists; every button, click and load result goes through
	 * it.
	 */
	private TaskListHost host;
	private TaskCursorAdapter adapter;
	private TaskListLoaderCallbacks loaderCallbacks;
	private SwipeRefreshLayout swipeLayout;
	private ToodledoStickyListHeadersListView listView;
	private TextView searchHeader;
	private View rootView;
	private String searchQuery;
	private ImageButton addButton;
	/**
	 * restartLoader in reloadTasks replaces this instance, and refreshTasks works on whichever one
	 * is current.
	 */
	private Loader<Cursor> loader;
	/**
	 * Read only when the loader callbacks are built in onActivityCreated.
	 */
	private long parentId = 0;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that lacks the interface fails at attach time, with a message naming the
			// activity.
			host = (TaskListHost) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement TaskListFragment.Host");
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.task_list_fragment, container, false);
		swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		swipeLayout.setEnabled(true);
		swipeLayout.setOnRefreshListener(this);		
		swipeLayout.setColorSchemeResources(android.R.color.holo_red_dark,
                android.R.color.holo_orange_light,
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_dark);
		
		listView = (ToodledoStickyListHeadersListView) rootView.findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);

		listView.setDividerHeight(0);
		// Single choice lets one row stay checked; reselectItem unchecks it.
		listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		listView.setEmptyView(rootView.findViewById(android.R.id.empty));

		// toggle a section's collapsed state when its header is clicked
		listView.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
			@Override
			public void onHeaderClick(StickyListHeadersListView av, View header, int headerPos, long headerId, boolean onlyClick) {
				TaskCursorAdapter.SectionHeaderHolder holder = (TaskCursorAdapter.SectionHeaderHolder)header.getTag();
				// Expanding also posts notifyDataSetChanged to the UI thread so the rows under the
				// header are drawn again; collapsing only updates the header holder.
				if (listView.isHeaderCollapsed(headerId)) {
					listView.expand(headerId);
					holder.showExpanded();
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adapter.notifyDataSetChanged();
						}
					});
				} else {
					listView.collapse(headerId);
					holder.showCollapsed();
				}
			}
		});

		// The long-press menu for rows is built in onCreateContextMenu.
		registerForContextMenu(listView);

		addButton = (ImageButton)rootView.findViewById(R.id.add_floating_button);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				host.onAddTask();
			}
		});
		
		searchHeader = (TextView)rootView.findViewById(R.id.search_header);
		
		return rootView;
	}

	@Override
	public void onRefresh() {
		refreshTasks();
		// Collapsed sections are cleared right away, before the delayed reload runs.
		listView.getAdapter().clearCollapsed();
	}

	/**
	 * Asks the host to refresh and reapply its view, and shows the spinner with the swipe disabled
	 * until onLoadFinished; the loader itself runs 800 ms later.
	 */
	public void refreshTasks() {
		host.requestRefresh();
		host.reapplyViewBy();
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// startLoading comes first because onLoadFinished stops the loader after each new
				// cursor; forceLoad then starts a fresh load even when the data has not changed.
				getLoader().startLoading();
				getLoader().forceLoad();
				getAdapter().clearOverrides();
			}
		}, 800);
		swipeLayout.setEnabled(false);
		swipeLayout.setRefreshing(true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter needs the TaskListActivity type, so this fragment only works inside that
		// activity.
		adapter = new TaskCursorAdapter((TaskListActivity)getActivity(), host.getNavigationState());
		loaderCallbacks = new TaskListLoaderCallbacks(getActivity(), adapter, 
				(LinearLayout)getView().findViewById(R.id.loading), parentId, searchQuery, host.getNavigationState()) {
			// Last cursor shown, compared by identity, not by content.
			private Cursor shown;

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor result) {
				// startLoading hands the loaded cursor again: only a new load is shown and stops
				// the loader, or the reload that follows would never be delivered.
				if (result == shown) return;
				shown = result;
				super.onLoadFinished(loader, result);
				loader.stopLoading();
				swipeLayout.setRefreshing(false);
				swipeLayout.setEnabled(true);
				// After each new load the host gets requestRefresh again and then onTasksLoaded
				// with the same cursor.
				host.requestRefresh();
				host.onTasksLoaded(result);
			}
		};
		listView.setAdapter(adapter);
		listView.setOnScrollListener(adapter);
		SharedPreferences preferences = StatePreferences.getStatePreferences(getActivity());
		// Wires the empty view's add button and message first; startFirstSync may then replace the
		// message.
		showEmptyState();
		// The flag defaults to true, so only the first creation on a fresh preferences file runs
		// onboarding.
		if (preferences.getBoolean("firstsync", true)) {
			startFirstSync(preferences);
		}
		SharedPreferences prefs = getActivity().getSharedPreferences("sort_preference", Context.MODE_PRIVATE);
		// Any change to sort_preference clears the collapsed sections; the listener is removed in
		// onDestroyView.
		prefs.registerOnSharedPreferenceChangeListener(prefsListener);
		// initLoader reuses an existing loader with id 1, for instance after recreation, and only
		// creates one when none exists.
		loader = getLoaderManager().initLoader(1, null, loaderCallbacks);
	}

	@Override
	public void onDestroyView() {
		getActivity().getSharedPreferences("sort_preference", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(prefsListener);
		// The listener is unregistered before the adapter is released, so a late preference change
		// can't reach a released adapter.
		adapter.release();
		super.onDestroyView();
	}

	private void showEmptyState() {
		((TextView)getView().findViewById(android.R.id.message)).setText(getString(R.string.no_task));
		// From here addButton refers to the empty view's button; the floating button keeps the
		// listener set in onCreateView.
		addButton = (ImageButton)rootView.findViewById(R.id.add_floating_button_empty);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				host.onAddTask();
			}
		});
	}
	
	/**
	 * Starts onboarding, swaps in the first-sync message, and stores firstsync as false with apply
	 * so later creations skip this.
	 */
	private void startFirstSync(SharedPreferences preferences) {
		startOnboarding();
		((TextView)getView().findViewById(android.R.id.message)).setText(getString(R.string.first_sync));
		addButton = (ImageButton)rootView.findViewById(R.id.add_floating_button_empty);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("firstsync", false);		
		editor.apply();
	}

	private void startOnboarding() {
		Intent intent = new Intent(getActivity(), OnboardingActivity.class);
		// The whichUser extra is passed to OnboardingActivity as 1.
		intent.putExtra("whichUser", 1);
		startActivity(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id) {
		host.onTaskSelected(id, position);
	}

	@Override
	public void onResume() {
		super.onResume();
		adapter.loadPreferences();
		adapter.reloadMetaFieldNames();
		adapter.setSwipeRefresh(swipeLayout);
		host.getNavigationState().refreshSortedItems();
	}
	
	// Restarts the task loader
	void reloadTasks() {
		adapter.clearOverrides();
		// restartLoader drops any load in progress and starts anew with the same callbacks;
		// overrides and collapsed sections are cleared around it.
		loader = getLoaderManager().restartLoader(1, null, loaderCallbacks);
		listView.getAdapter().clearCollapsed();
	}

	/**
	 * A null query hides the header; any other value, including an empty string, shows it with a
	 * Search: prefix.
	 */
	void setSearchQuery(String search) {
		searchQuery = search;		
		if (searchQuery != null) {
			searchHeader.setVisibility(View.VISIBLE);
			searchHeader.setText("Search: " + searchQuery);
		} else {
			searchHeader.setVisibility(View.GONE);
		}
	}
	
	public void setParentId(long parentId) {
		this.parentId = parentId;
	}
	
	public StickyListHeadersListView getListView() {
		return listView;
	}
	
	/**
	 * Unchecks whichever row is checked at the moment.
	 */
	public void reselectItem() {
		listView.setItemChecked(listView.getCheckedItemPosition(), false);
	}

	public TaskCursorAdapter getAdapter() {
		return adapter;
	}

	public Loader<Cursor> getLoader() {
		return loader;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Each row's menu is titled with its task title, read from the adapter cursor at the
		// pressed position.
		TaskWrapper task = getTaskAt((AdapterView.AdapterContextMenuInfo)menuInfo);
		menu.setHeaderTitle(task.getTask().title);
		String[] choices = getResources().getStringArray(R.array.tasklist_context_menu);
		// Items are added by index 0 to 3, so the array must hold at least four; more than four
		// logs an error and leaves the menu empty.
		if (choices.length > 4) {
			Log.e(TaskListFragment.class.getSimpleName(), "Illegal item in tasklist context menu!");
		} else {
			// A stored preference_pro above 0 allows the two subtask items.
			int proFlag = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("preference_pro", 0);
			boolean isPro = proFlag > 0;
			menu.add(Menu.NONE, 0, 0, choices[0]);
			menu.add(Menu.NONE, 1, 1, choices[1]);
			menu.add(Menu.NONE, 2, 2, choices[2]);
			menu.add(Menu.NONE, 3, 3, choices[3]);
			// For example, a top-level task for a pro user shows add subtask and hides promote; a
			// subtask shows the opposite; without pro both stay hidden.
			menu.getItem(2).setVisible(task.getTask().parent == 0 && isPro);// only show "add subtask" on top-levels
			menu.getItem(3).setVisible(task.getTask().parent != 0 && isPro);// only show "promote" on sub-levels
		}
	}

	private TaskWrapper getTaskAt(AdapterView.AdapterContextMenuInfo info) {
		// The position is used directly on the adapter, and the cursor row there is copied into a
		// new wrapper.
		Cursor cursor = (Cursor) adapter.getItem(info.position);
		TaskWrapper wrapper = new TaskWrapper();
		wrapper.readFromCursor(cursor);
		return wrapper;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		TaskWrapper task = getTaskAt(info);
		int itemId = item.getItemId();
		// Every action targets the content URI with this task's id appended.
		final Uri uri = ContentUris.withAppendedId(TasksContract.contentUri, task.getId());
		switch (itemId) {
		case 0:
			Log.d(TaskListFragment.class.getSimpleName(), "Delete task: " + task.getTask().title);
			confirmDelete(uri);
			break;
		case 1:
			Log.d(TaskListFragment.class.getSimpleName(), "Clone task: " + task.getTask().title);
			cloneTask(task, uri);
			break;
		case 2:
			Log.d(TaskListFragment.class.getSimpleName(), "Add subtask: " + task.getTask().title);
			host.onAddSubtask(uri);
			break;
		case 3:
			Log.d(TaskListFragment.class.getSimpleName(), "Promote subtask: " + task.getTask().title);
			promoteTask(task, uri);
			break;
		default:
			Log.e(TaskListFragment.class.getSimpleName(), "Illegal item in tasklist context menu!");
			break;
		}
		// The result always comes from the superclass, whichever case ran.
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets parent to 0 and also clears a repeat value of PARENT. Success needs exactly one updated
	 * row; then the host is told without a reload and the options menu is rebuilt.
	 */
	private void promoteTask(TaskWrapper task, Uri uri) {
		task.getTask().parent = 0L;
		if ("PARENT".equals(task.getTask().repeat))
			task.getTask().repeat = "";
		int affected = getActivity().getContentResolver().update(uri, task.toContentValues(), null, null);
		if (affected == 1) {
			host.onTaskUpdated(task, false);
			Toast.makeText(getActivity(), "Task promoted.", Toast.LENGTH_LONG).show();
			ActivityCompat.invalidateOptionsMenu(getActivity());
		} else {
			Toast.makeText(getActivity(), "Task was not promoted.", Toast.LENGTH_LONG).show();
		}
	}

	public void cloneTask(TaskWrapper task, Uri uri) {
		if (uri != null) {
			// The host is told with a null task and reload true before CloneTask runs on the id.
			host.onTaskUpdated(null, true);
			Long id = (long) task.getId();
			new CloneTask(getActivity(), uri).execute(id);
		}
	}
	
	/**
	 * The provider delete and host.onTaskDeleted run only on OK; Cancel just closes the dialog.
	 */
	private void confirmDelete(final Uri uri) {
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
			.setMessage("Delete this task?")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				// delete URI on confirmation
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getActivity().getContentResolver().delete(uri, null, null);
					Toast.makeText(getActivity(), "Task deleted.", Toast.LENGTH_LONG).show();
					host.onTaskDeleted();
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				// cancel
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			})
			.create();
		dialog.show();
	}
	
	/**
	 * Kept in a field because SharedPreferences holds its change listeners weakly, so an inline
	 * listener could be collected while still registered.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = 
		    new SharedPreferences.OnSharedPreferenceChangeListener() {
		      @Override
		      public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		        listView.getAdapter().clearCollapsed();
		      }
		};
}
