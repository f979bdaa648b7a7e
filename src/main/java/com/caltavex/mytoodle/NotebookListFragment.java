/*
 * Shows the notes for the host's current view by, loaded through loader id 1, whose callbacks feed
 * a NotebookAdapter. onCreateView wires up the swipe layout, the list, the empty view, the add
 * button and the search header. onActivityCreated builds the adapter and loader callbacks from the
 * host's NoteSortManager and starts the loader, so the host must be attached and any search query
 * set before then. Pull-to-refresh requests a sync and restarts the loader, and the spinner stops
 * whenever a load finishes.
 */
package com.caltavex.mytoodle;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.caltavex.mytoodle.adapters.NotebookAdapter;
import com.caltavex.mytoodle.viewby.ViewByOption;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Note list of the current view by, in sections of the chosen note sort, with pull-to-refresh.
 * The hosting activity must implement NotebookListHost.
 */
public class NotebookListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

	/** Interface to containing activity */
	interface NotebookListHost {
		/**
		 * Read once for the adapter and the loader callbacks, and again on every getNotebook call.
		 */
		public NoteSortManager getNoteSortManager();
		public void onAddNote();
		public void onNoteSelected(long id);
	}

	private NotebookListHost host;
	private NotebookAdapter adapter;
	private NotesLoaderCallbacks loaderCallbacks;
	private SwipeRefreshLayout swipeLayout;
	private StickyListHeadersListView listView;
	private TextView searchHeader;
	private View rootView;
	private String searchQuery;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Rethrown with a message that names the activity lacking the interface.
		try {
			host = (NotebookListHost) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement NotebookListFragment.NotebookListHost");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.notebook_list_fragment, container, false);
		swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);

		listView = (StickyListHeadersListView) rootView.findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		// The empty view shows in place of the list when the adapter has no rows.
		listView.setEmptyView(rootView.findViewById(android.R.id.empty));

		rootView.findViewById(R.id.add_floating_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				host.onAddNote();
			}
		});

		searchHeader = (TextView) rootView.findViewById(R.id.search_header);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The hosting activity must be a NotebookListActivity, or this cast fails.
		adapter = new NotebookAdapter((NotebookListActivity) getActivity(), host.getNoteSortManager());
		adapter.setRefreshLayout(swipeLayout);
		loaderCallbacks = new NotesLoaderCallbacks(getActivity(), adapter, rootView.findViewById(R.id.loading),
				searchQuery, this, host.getNoteSortManager()) {
			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
				// Runs the base handling first, then always clears the refresh spinner, whether
				// the load came from a pull or from reloadNotes.
				super.onLoadFinished(loader, cursor);
				swipeLayout.setRefreshing(false);
			}
		};
		listView.setAdapter(adapter);
		listView.setOnScrollListener(adapter);
		// initLoader reuses an existing loader with id 1 after a configuration change instead of
		// querying again.
		getLoaderManager().initLoader(1, null, loaderCallbacks);
	}

	@Override
	public void onRefresh() {
		// Starts a sync and reloads the local notes right away, without waiting for the sync to
		// finish.
		TaskListActivity.requestSync(getActivity(), true, true);
		reloadNotes();
	}

	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id) {
		host.onNoteSelected(id);
	}

	// Restarts the notes loader
	void reloadNotes() {
		// restartLoader drops the old load, so a changed sort, filter or view by takes effect.
		getLoaderManager().restartLoader(1, null, loaderCallbacks);
	}

	void setSearchQuery(String search) {
		// Only a value set before onActivityCreated reaches the loader callbacks. The header shows
		// for any non-null query, even an empty one, and is hidden only for null.
		searchQuery = search;
		if (searchQuery != null) {
			searchHeader.setVisibility(View.VISIBLE);
			searchHeader.setText("Search: " + searchQuery);
		} else {
			searchHeader.setVisibility(View.GONE);
		}
	}

	public ViewByOption getNotebook() {
		return host.getNoteSortManager().getCurrentFolder();
	}
}
