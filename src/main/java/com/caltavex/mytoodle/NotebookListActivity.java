/*
 * Hosts NotebookListFragment, gives it the shared NoteSortManager, and turns its add and tap
 * events into insert and edit intents on the notebook Uri. onCreate builds the five drawer
 * adapters and the NavigationDrawer, then applies the view by from the intent. Each spinner
 * selection stores filterId, sets the current view by's filter and reloads the fragment. Picking
 * another area in the drawer records it under "area" in the state preferences and replaces this
 * activity, while a note filter from the drawer only swaps the view by in place.
 */
package com.caltavex.mytoodle;

import android.app.SearchManager;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.caltavex.mytoodle.filter.FilterList;
import com.caltavex.mytoodle.habitsource.HabitSourceList;
import com.caltavex.mytoodle.habitviewby.HabitOptionList;
import com.caltavex.mytoodle.outlineviewby.OutlineOptionList;
import com.caltavex.mytoodle.provider.NotebookTable;
import com.caltavex.mytoodle.viewby.FolderViewBy;
import com.caltavex.mytoodle.viewby.MainViewBy;
import com.caltavex.mytoodle.viewby.ViewByOption;
import com.caltavex.mytoodle.viewby.ViewByOptionList;
import com.caltavex.mytoodle.webview.WebViewMainActivity;

/**
 * The notes area: the notes of the view by named in the viewby extra (Main or Folder), the toolbar
 * spinner picks its filter, + adds a note and a tap opens one.
 */
public class NotebookListActivity extends BaseToolbarActivity implements NotebookListFragment.NotebookListHost {

    /**
     * State preferences; the "area" key is written here whenever the user leaves the notes area.
     */
    private SharedPreferences prefs;
    /**
     * Holds the current view by; shared with the fragment through getNoteSortManager.
     */
    private NoteSortManager sortManager;
    /** drawer adapters */
    private FilterList viewByAdapter;
    private ViewByOptionList notebookAdapter;
    private NavigationDrawer drawerController;
    private NotebookListFragment notebookListFragment;
    /** id picked in the toolbar spinner */
    private long filterId = 0;

    /**
     * Drawer and spinner events; every switch to another area finishes this activity, so Back does
     * not return to the notes.
     */
    private NavigationDrawer.DrawerCallbacks drawerListener = new NavigationDrawer.DrawerCallbacks() {
        @Override
        public void openTaskFilter(int position, long id) {
            SharedPreferences.Editor editor = prefs.edit();
            // Recorded under "area" before switching, as openWebView does for the web areas.
            editor.putString("area", "tasks");
            editor.apply();
            Intent intent = new Intent(NotebookListActivity.this, TaskListActivity.class);
            // The task screen gets the picked filter's toString as its view by name.
            intent.putExtra("com.caltavex.mytoodle.viewby", viewByAdapter.getItem(position).toString());
            startActivity(intent);
            finish();
        }

        @Override
        public void openNoteFilter(int position, long id) {
            // Stays in this activity: only the view by and the spinner adapter are replaced.
            applyViewBy(notebookAdapter.getItem(position));
        }

        @Override
        public void openOutlines(int position, long id) {
            // The number tells WebViewMainActivity which area to show: 1 outlines, 2 habits, 3
            // lists.
            openWebView("outlines", 1);
        }

        @Override
        public void openHabits(int position, long id) {
            openWebView("habits", 2);
        }

        @Override
        public void openLists(int position, long id) {
            openWebView("lists", 3);
        }

        @Override
        public void onSelectionChanged(int position, long id) {
            filterId = id;
            // Set before the reload, so the restarted query sees the new filter.
            sortManager.getCurrentFolder().setFilter(id);
            notebookListFragment.reloadNotes();
        }
    };

    /**
     * Records the area, starts the web screen with its type number and finishes this one.
     */
    private void openWebView(String area, int type) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("area", area);
        editor.apply();
        Intent i = new Intent(this, WebViewMainActivity.class);
        i.putExtra("TOODLEDO_WEBVIEW", type);
        startActivity(i);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The state preferences, kept apart from the default preferences below that feed the
        // drawer adapters.
        prefs = StatePreferences.getStatePreferences(this);
        sortManager = new NoteSortManager(this);

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // All drawer adapters use the action bar's themed context, so their rows follow the
        // toolbar's theme.
        viewByAdapter = new FilterList(getSupportActionBar().getThemedContext(), R.layout.drawer_list_item, defaultPrefs);
        notebookAdapter = new ViewByOptionList(getSupportActionBar().getThemedContext(), R.layout.drawer_list_item, defaultPrefs);
        OutlineOptionList outlineListAdapter = new OutlineOptionList(getSupportActionBar().getThemedContext(), R.layout.drawer_list_item, defaultPrefs);
        HabitOptionList habitsAdapter = new HabitOptionList(getSupportActionBar().getThemedContext(), R.layout.drawer_list_item, defaultPrefs);
        HabitSourceList habitSourceList = new HabitSourceList(getSupportActionBar().getThemedContext(), R.layout.drawer_list_item, defaultPrefs);
        drawerController = new NavigationDrawer(this, drawerListener, viewByAdapter, notebookAdapter,
                outlineListAdapter, habitsAdapter, habitSourceList);

        // The fragment comes from the layout and is found by id, not created here.
        notebookListFragment = (NotebookListFragment) getSupportFragmentManager().findFragmentById(R.id.list);
        Intent intent = getIntent();
        // The trimmed query is passed before the fragment's onActivityCreated builds its loader,
        // so the first load is already filtered.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            notebookListFragment.setSearchQuery(intent.getStringExtra(SearchManager.QUERY).trim());
        }

        // Any value other than "Folder", or a missing extra, gives the Main view by.
        String viewBy = intent.hasExtra("com.caltavex.mytoodle.viewby") ? intent.getStringExtra("com.caltavex.mytoodle.viewby") : "Main";
        applyViewBy("Folder".equals(viewBy) ? new FolderViewBy() : new MainViewBy());
    }

    /**
     * Main is filtered by the note sorts (all, recently added, recently modified), Folder by the
     * folder; the spinner's first item is applied when it settles.
     */
    private void applyViewBy(ViewByOption selected) {
        // The sort manager is updated before the spinner adapter is set, since the spinner's first
        // selection reaches onSelectionChanged and sets the filter on the current view by.
        sortManager.setCurrentFolder(selected);
        setSpinnerAdapter(selected.createAdapter(getSupportActionBar().getThemedContext(), R.layout.navigation_spinner_item, true),
                drawerController);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.notebook_list_activity;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerController.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // the sort may have been changed meanwhile
        notebookListFragment.reloadNotes();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.notebook_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer gets the first look, so its toggle is handled before the menu items.
        if (drawerController.onOptionsItemSelected(item)) {
            return true;
        }

        if (item.getItemId() == R.id.menu_sort) {
            Intent sortIntent = new Intent(this, SortNotesPreferenceActivity.class);
            // The sort screen learns which view by's sort to edit from its toString name.
            sortIntent.putExtra("viewby", sortManager.getCurrentFolder().toString());
            startActivity(sortIntent);
        } else if (item.getItemId() == R.id.menu_search) {
            onSearchRequested();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public NoteSortManager getNoteSortManager() {
        return sortManager;
    }

    @Override
    public void onAddNote() {
        Intent create = new Intent(Intent.ACTION_INSERT, NotebookTable.contentUri);
        // a note added in a folder view goes to the folder picked in the spinner
        if (!"Main".equals(sortManager.getCurrentFolder().toString())) {
            // filterId stays 0 until the spinner has picked something.
            create.putExtra("SELECTEDFOLDER", filterId);
        }
        startActivity(create);
    }

    @Override
    public void onNoteSelected(long id) {
        // The note to edit is addressed by its id appended to the notebook Uri.
        Intent edit = new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(NotebookTable.contentUri, id));
        startActivity(edit);
    }
}
