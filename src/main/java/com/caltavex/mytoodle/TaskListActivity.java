/*
 * Hosts the task list screen: on create it fills in default settings, may pass control to the
 * notes or web-view area used last, restores the view-by option and filter from the intent or a
 * state preferences store, and wires up the list and edit fragments. A navigation drawer, plus an
 * action-bar spinner whose adapter a background loader rebuilds for the current view-by, changes
 * the view-by and filter, and each change is written back to preferences. In two-pane layouts
 * tasks are edited in place in the edit fragment; otherwise an edit or insert activity is started.
 * Completion and star changes are written to the content provider and shown at once as adapter
 * overrides. Syncs are requested per account, and the static needsRefresh flag makes the list
 * reload when the sync controller reports idle.
 */
package com.caltavex.mytoodle;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.caltavex.mytoodle.adapter.AsyncSpinnerAdapter;
import com.caltavex.mytoodle.broadcast.TaskListShownBroadcaster;
import com.caltavex.mytoodle.provider.TaskWrapper;
import com.caltavex.mytoodle.provider.TasksContract;
import com.caltavex.mytoodle.syncadapter.ToodledoSyncAdapter;
import com.caltavex.mytoodle.filter.FilterItem;
import com.caltavex.mytoodle.filter.FilterList;
import com.caltavex.mytoodle.habitviewby.HabitOptionList;
import com.caltavex.mytoodle.habitsource.HabitSourceList;
import com.caltavex.mytoodle.viewby.ViewByOptionList;
import com.caltavex.mytoodle.outlineviewby.OutlineOptionList;
import com.caltavex.mytoodle.webview.WebViewMainActivity;

import java.util.Calendar;
import java.util.Set;

public class TaskListActivity extends BaseToolbarActivity implements TaskEditFragment.Host, TaskListFragment.TaskListHost {

    /**
     * Returns true only when there is an active network that is connected or still connecting; no
     * active network gives false. requestSync checks this before it requests any sync.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        return isConnected;
    }

    /**
     * Matches the sync-failed broadcast. It is registered with refreshReceiver in onPostResume and
     * removed in onPause, so the activity reacts to it only while resumed.
     */
    private static IntentFilter syncFailedFilter = new IntentFilter("com.caltavex.mytoodle.SYNC_FAILED");

    /** helpers **/
    private SharedPreferences prefs; // persistent settings ( used as a cache )
    /**
     * The app's default shared preferences, filled from the preference XML defaults in onCreate
     * and passed to every drawer adapter; prefs instead holds navigation state such as area,
     * viewby, the filter for each view-by and editingTaskId.
     */
    private SharedPreferences defaultPrefs;

    /** set when the task list should be reloaded once the sync is idle */
    private static boolean needsRefresh = true;

    /** listeners **/
    private NavigationDrawer.DrawerCallbacks drawerListener = new NavigationDrawer.DrawerCallbacks() {
        // Switches view-by from the drawer. applyViewBy stores the new option and area, then the
        // filter saved under that option's scoped key is restored, or 0 when none was saved.
        // applyViewBy must run first, because setFilter writes the filter under the current
        // folder's name and would otherwise store it under the old view-by.
        @Override
        public void openTaskFilter(int position, long id) {
            FilterItem selected = viewByAdapter.getItem(position);
            applyViewBy(selected);
            long newFilter = prefs.getLong(PreferenceHelper.scopedKey("filter", selected.toString()), 0);

            setFilter(newFilter); // apply the filter saved for this view by
            requestRefresh();
        }

        // Leaves for the notebook screen. Area is set to notes so that openAreaActivity in a later
        // onCreate goes straight there, and this activity finishes so it is not left behind on the
        // back stack.
        @Override
        public void openNoteFilter(int position, long id) {
            requestRefresh();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("area", "notes");
            editor.apply();
            Intent intent = new Intent(TaskListActivity.this, NotebookListActivity.class);
            intent.putExtra("com.caltavex.mytoodle.viewby", notebookAdapter.getItem(position).toString());
            startActivity(intent);
            finish();
        }

        // Same hand-off as the notes entry, but to the web view with extra value 1;
        // openAreaActivity uses the same value for the outlines area.
        @Override
        public void openOutlines(int position, long id) {
            requestRefresh();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("area", "outlines");
            editor.apply();
            Intent i = new Intent(TaskListActivity.this, WebViewMainActivity.class);
            i.putExtra("TOODLEDO_WEBVIEW", 1);
            startActivity(i);
            finish();
        }

        // Web view with extra value 2, matching the habits branch of openAreaActivity.
        @Override
        public void openHabits(int position, long id) {
            requestRefresh();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("area", "habits");
            editor.apply();
            Intent i = new Intent(TaskListActivity.this, WebViewMainActivity.class);
            i.putExtra("TOODLEDO_WEBVIEW", 2);
            startActivity(i);
            finish();
        }

        // Web view with extra value 3. Unlike the other exits this one does not call
        // requestRefresh, and openAreaActivity has no lists case, so a later start with area lists
        // falls to the default branch and stays on the task list.
        @Override
        public void openLists(int position, long id) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("area", "lists");
            editor.apply();
            Intent i = new Intent(TaskListActivity.this, WebViewMainActivity.class);
            i.putExtra("TOODLEDO_WEBVIEW", 3);
            startActivity(i);
            finish();
        }

        // Spinner selection: the item id becomes the new filter, which setFilter stores for the
        // current view-by before the list fragment reloads its tasks.
        @Override
        public void onSelectionChanged(int position, long id) {
            setFilter(id);

            taskListFragment.reloadTasks();
            requestRefresh();
        }
    };

    /** current view by option and filter */
    private ListSortManager navigationState;
    /** drawer adapters */
    private FilterList viewByAdapter;
    /**
     * Drawer list of notebook view options; the text of the chosen item is passed as the view-by
     * extra when the notebook screen is opened.
     */
    private ViewByOptionList notebookAdapter;
    /** action bar spinner adapter */
    private ArrayAdapter<? extends ListItem> filterAdapter;
    /** drawer manager */
    private NavigationDrawer drawerController;


    /** flag indicating two pane layout */
    private static boolean largeScreen = false;
    /**
     * True when the details view is present and visible in the inflated layout; it is set in
     * initFragments and decides whether tasks are edited in the edit fragment or through a started
     * activity.
     */
    private boolean twoPane = false;
    /**
     * Static so other code can read it without an activity reference. The value is computed at the
     * start of onCreate and stays false until the first instance is created.
     */
    public static boolean isLargeScreen() {
        return largeScreen; // note: only valid after activity starts
    }

    /**
     * Nonzero when this screen shows the subtasks of one parent, read from the showsubtasksfor
     * extra. That mode hides most menu items, makes applyViewBy skip selectViewBy, and makes
     * onAddTask create a subtask. findTaskUriByServerId matches the value against the serverid
     * column.
     */
    private long subtaskParentId = 0;

    /** view refs */
    private TaskListFragment taskListFragment;
    private TaskEditFragment taskEditFragment;
    /**
     * Watches the sync state and drives the progress bar. It is started in onPostResume and
     * stopped in onPause, and its idle callback performs the deferred list reload.
     */
    private SyncProgressController progressHelper;


    /**
     * On the sync-failed broadcast the activity hands control to MainActivity and finishes.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startMainActivity();
        }
    };

    /** fragment manager */
    private FragmentManager fragmentManager;

    /** search handling **/
    private String searchQuery;

    /** press back twice to exit **/
    private boolean exitPressed = false;

    /*****************************************************************************
     * Loaders                                                                   *
     *****************************************************************************/


    private LoaderManager.LoaderCallbacks<ArrayAdapter<? extends ListItem>> navigationLoaderCallbacks = new LoaderManager.LoaderCallbacks<ArrayAdapter<? extends ListItem>>() {
        // Builds a loader that creates the spinner adapter for the current folder off the main
        // thread. onStartLoading forces a load every time, so the adapter is rebuilt on each start
        // instead of reusing a cached result.
        @Override
        public Loader<ArrayAdapter<? extends ListItem>> onCreateLoader(final int id, final Bundle args) {
            return new AsyncTaskLoader(TaskListActivity.this) {

                @Override
                public Object loadInBackground() {
                    return loadAdapter();
                }

                // The current folder decides which adapter it creates; the action bar's themed
                // context is passed so the spinner rows are styled with the toolbar theme.
                public ArrayAdapter<? extends ListItem> loadAdapter() {
                    Log.e("TaskListActivity", "loadInBackground");
                    ArrayAdapter<? extends ListItem> arrayAdapter = navigationState.getFolder().createAdapter(TaskListActivity.this.getSupportActionBar().getThemedContext(), R.layout.navigation_spinner_item, true);
                    arrayAdapter.setDropDownViewResource(R.layout.navigation_spinner_dropdown_item);

                    return arrayAdapter;
                }

                @Override
                protected void onStartLoading() {
                    super.onStartLoading();
                    forceLoad();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<ArrayAdapter<? extends ListItem>> loader, ArrayAdapter<? extends ListItem> data) {
            // Selection is recomputed here because findSelectedPosition returns -1 until
            // filterAdapter is set. The replaced adapter stops observing its tables.
            if (filterAdapter != data && filterAdapter instanceof AsyncSpinnerAdapter)
                ((AsyncSpinnerAdapter<?>) filterAdapter).unregisterObserver();
            filterAdapter = data;
            setSpinnerAdapter(filterAdapter, drawerController);
            setSpinnerSelection(findSelectedPosition(), subtaskParentId == 0);
        }

        // The discarded adapter stops observing, and both the field and the spinner drop it so
        // neither keeps a reference.
        @Override
        public void onLoaderReset(Loader<ArrayAdapter<? extends ListItem>> loader) {
            if (filterAdapter instanceof AsyncSpinnerAdapter)
                ((AsyncSpinnerAdapter<?>) filterAdapter).unregisterObserver();
            filterAdapter = null;
            spinner.setAdapter(null);
        }
    };

    /**
     * Replaces this screen with MainActivity; because this activity finishes, back from there does
     * not return here.
     */
    private void startMainActivity() {
        Intent mainActivity = new Intent(TaskListActivity.this, MainActivity.class);
        startActivity(mainActivity);

        finish();
    }

    /**
     * Undoes what onPostResume set up: the receiver registered there and the progress helper
     * started there. Passing 0 and 0 to overridePendingTransition turns off the transition
     * animation.
     */
    @Override
    protected void onPause() {
        if (refreshReceiver != null) {
            unregisterReceiver(refreshReceiver);
        }

        super.onPause();
        overridePendingTransition(0, 0);

        // stop helper
        progressHelper.stop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Screen size class comes from the configuration's size bits: normal (2) is below large
        // (3), so it gives false, while large (3) or xlarge (4) gives true.
        largeScreen = (getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A search intent carries the query, which is trimmed here and handed to the list fragment
        // in initFragments; while a query is set, back leaves at once instead of asking for a
        // second press.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            searchQuery = intent.getStringExtra(SearchManager.QUERY).trim();
        }

        // With readAgain set to true every XML file's defaults are read again, but
        // setDefaultValues still leaves alone any values already stored.
        PreferenceManager.setDefaultValues(this, R.xml.account_preferences, true);
        PreferenceManager.setDefaultValues(this, R.xml.account_preferences_data, true);
        PreferenceManager.setDefaultValues(this, R.xml.account_preferences_display, true);
        PreferenceManager.setDefaultValues(this, R.xml.account_preferences_fields_used, true);
        PreferenceManager.setDefaultValues(this, R.xml.account_preferences_meta_information, true);
        PreferenceManager.setDefaultValues(this, R.xml.account_preferences_new_task_defaults, true);
        PreferenceManager.setDefaultValues(this, R.xml.account_preferences_notifications, true);
        PreferenceManager.setDefaultValues(this, R.xml.account_preferences_share_template, true);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Order below matters: navigation state must exist before restoreState, the adapters
        // before restoreState looks up the view-by, and the loader starts last so it builds the
        // spinner for the restored folder.
        prefs = StatePreferences.getStatePreferences(this);

        navigationState = new ListSortManager(this);

        // 0 means the ordinary task list.
        subtaskParentId = intent.getLongExtra("com.caltavex.mytoodle.showsubtasksfor", 0);

        // Marks the list for a reload at the next sync-idle callback.
        requestRefresh();

        // May start another activity and call finish; the rest of onCreate still runs, because
        // finish only schedules the activity's teardown.
        openAreaActivity();

        initProgressHelper();
        initAdapters();

        restoreState(savedInstanceState, intent);

        // Fragments are looked up only after restoreState, so taskEditFragment is still null
        // during the first applyViewBy; selectViewBy and onEditCleared check for null for this
        // reason.
        initFragments(savedInstanceState);

        if (subtaskParentId != 0) {
            setActionBarTitle("Subtasks");
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);
            if (taskEditFragment != null) {
                taskEditFragment.hideTaskView();
            }
        }

        // Loader id 1 is the same id that selectViewBy restarts, so both refer to the one spinner
        // adapter loader.
        getSupportLoaderManager().initLoader(1, null, navigationLoaderCallbacks);

        createNotificationChannels();
    }

    /**
     * Channels exist only from API 26 on. Creating a channel whose id already exists adds no
     * duplicate, so this can run on every create. The persistent channel uses minimum importance
     * and the other uses default importance.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel persistentNotificationChannel = new NotificationChannel("Toodledo Persistent", "Toodledo Persistent", NotificationManager.IMPORTANCE_MIN);
            NotificationChannel toodledoNotificationChannel = new NotificationChannel("Toodledo", "Toodledo", NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            notificationManager.createNotificationChannel(persistentNotificationChannel);
            notificationManager.createNotificationChannel(toodledoNotificationChannel);

        }
    }

    /**
     * The idle callback acts only when needsRefresh is set. It restarts and forces the list loader
     * and drops the adapter overrides, since the reloaded rows now carry those changes. It then
     * clears the flag, so later idle reports do nothing until requestRefresh or requestSync sets
     * it again.
     */
    private void initProgressHelper() {
        progressHelper = new SyncProgressController(this, (ProgressBar) findViewById(R.id.progress), new SyncProgressController.SyncStateListener() {
            @Override
            public void onSyncIdle() {
                if (needsRefresh) {
                    taskListFragment.getLoader().startLoading();
                    taskListFragment.getLoader().forceLoad();
                    taskListFragment.getAdapter().clearOverrides();
                    needsRefresh = false;
                }
            }
        });
    }

    /**
     * Intent extras override the stored view-by and filter only on a fresh start; after recreation
     * savedInstanceState is non-null and the stored values win. Example: with a stored filter 5
     * and a filter extra 9, the first start applies 9 and setFilter saves 9, so a later recreation
     * reads 9 from prefs without using the extra.
     */
    private void restoreState(Bundle savedInstanceState, Intent intent) {
        // restore the last view by
        String viewBy = prefs.getString("viewby", "Main");
        if (intent.hasExtra("com.caltavex.mytoodle.viewby") && savedInstanceState == null) {
            viewBy = intent.getExtras().getString("com.caltavex.mytoodle.viewby", "Main");
        }
        // findByName turns the stored name into a drawer item; applyViewBy also writes viewby and
        // area back to prefs.
        applyViewBy(viewByAdapter.findByName(viewBy));

        // The filter key is scoped by the view-by name, so each view-by remembers its own filter;
        // 0 is used when nothing was stored.
        long filterId = prefs.getLong(PreferenceHelper.scopedKey("filter", viewBy), 0);
        if (intent.hasExtra("com.caltavex.mytoodle.filter") && savedInstanceState == null) {
            filterId = intent.getLongExtra("com.caltavex.mytoodle.filter", filterId);
        }
        setFilter(filterId);

        // apply sort from extras if necessary
        String modifiedSortBy = intent.getStringExtra("com.caltavex.mytoodle.sortby");
        // if sortby exists, then override the current shared preferences setting
        if (modifiedSortBy != null) {
            SharedPreferences p = getSharedPreferences("sort_preference", Context.MODE_PRIVATE);

            SharedPreferences.Editor e = p.edit();

            // The sort extra becomes the first sort key for the current view-by, with reverse
            // order turned off, in the separate sort_preference file. commit writes before
            // returning, unlike the apply calls used elsewhere here.
            PreferenceHelper.putScopedString(p,
                    e,
                    "preference_sort_first",
                    viewBy,
                    modifiedSortBy);
            PreferenceHelper.putScopedBoolean(p,
                    e,
                    "preference_sort_first_reverse",
                    viewBy,
                    false);

            e.commit();
        }
    }

    /**
     * Each call creates fresh drawer adapters and a new NavigationDrawer. Both onCreate and
     * onPostResume call it, so viewByAdapter and the drawer are replaced on every resume.
     */
    private void initAdapters() {
        viewByAdapter = new FilterList(getSupportActionBar().getThemedContext(), R.layout.drawer_list_item, defaultPrefs);
        notebookAdapter = new ViewByOptionList(getSupportActionBar().getThemedContext(), R.layout.drawer_list_item, defaultPrefs);
        OutlineOptionList outlineListAdapter = new OutlineOptionList(getSupportActionBar().getThemedContext(), R.layout.drawer_list_item, defaultPrefs);
        HabitOptionList habitsAdapter = new HabitOptionList(getSupportActionBar().getThemedContext(), R.layout.drawer_list_item, defaultPrefs);
        HabitSourceList habitSourceList = new HabitSourceList(getSupportActionBar().getThemedContext(), R.layout.drawer_list_item, defaultPrefs);

        drawerController = new NavigationDrawer(this, drawerListener, viewByAdapter, notebookAdapter,
                                                                    outlineListAdapter, habitsAdapter, habitSourceList);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.task_list_activity;
    }

    /**
     * Sends the user to the area last left through the drawer, which the drawer handlers record in
     * prefs; tasks, lists and any other value stay here. Web-view extras 1 and 2 match the values
     * used by openOutlines and openHabits.
     */
    private void openAreaActivity() {
        String area = prefs.getString("area", "tasks");

        switch (area) {
            case "notes": {
                // open the NoteBook activity
                Intent intent = new Intent(this, NotebookListActivity.class);
                startActivity(intent);
                finish();
                break;
            }
            case "outlines": {
                // open the WebView activity at outlines
                Intent intent = new Intent(this, WebViewMainActivity.class);
                intent.putExtra("TOODLEDO_WEBVIEW", 1);
                startActivity(intent);
                finish();
                break;
            }
            case "habits": {
                // open the WebView activity at habits
                Intent intent = new Intent(this, WebViewMainActivity.class);
                intent.putExtra("TOODLEDO_WEBVIEW", 2);
                startActivity(intent);
                finish();
                break;
            }
            default:
                break;
        }
    }

    /** init fragments */
    private void initFragments(Bundle savedInstanceState) {

        fragmentManager = getSupportFragmentManager();
        // The list fragment is taken from the layout and used in both modes, so every layout
        // variant needs the list view.
        taskListFragment = (TaskListFragment) fragmentManager.findFragmentById(R.id.list);

        View detailsFrame = findViewById(R.id.text_title);
        // Two-pane is inferred from the layout: a visible text_title view means the edit pane is
        // on screen.
        twoPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;

        if (twoPane) {
            // In two-pane mode, list items should be given the
            // 'activated' state when touched.
            taskListFragment.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } else {
            taskListFragment.getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
        }

        taskEditFragment = (TaskEditFragment) fragmentManager.findFragmentById(R.id.edit);

        if (twoPane) {
            // restore the current filter
            if (savedInstanceState != null) {
                // After recreation, the filter id saved by onSaveInstanceState replaces the one
                // restoreState applied; on a fresh start the edit pane begins hidden.
                navigationState.getFolder().setId(savedInstanceState.getLong("currentFilter"));
            } else {
                taskEditFragment.hideTaskView();
            }
        }

        taskListFragment.setSearchQuery(searchQuery);
        taskListFragment.setParentId(subtaskParentId);
    }

    /*****************************************************************************
     * State and Filters                                                         *
     *****************************************************************************/

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the filter id is saved; the view-by comes back from prefs in restoreState, and
        // initFragments reads this value back only in two-pane mode.
        super.onSaveInstanceState(outState);
        outState.putLong("currentFilter", navigationState.getFolder().getId());
    }

    /**
     * Linear scan for the first item whose id equals the current filter id. It gives -1 when the
     * adapter is not loaded or nothing matches. Example: filter 7 against items with ids 0, 3 and
     * 7 gives position 2.
     */
    private int findSelectedPosition() {
        int selectedItem = -1;
        if (filterAdapter != null) {
            for (int position = 0; position < filterAdapter.getCount(); position++) {
                ListItem item = filterAdapter.getItem(position);
                if (item.id == navigationState.getFolder().getId()) {
                    selectedItem = position;
                    break;
                }
            }
        }
        return selectedItem;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Requests a sync if the last one is more than fifteen minutes old.
        syncIfStale(this);
    }

    @Override
    protected void onPostResume() {
        // Runs once resume has completed. The receiver registered here is removed in onPause, so
        // registration and removal stay paired across each resume and pause.
        super.onPostResume();

        // Rebuilds the drawer adapters and controller before reapplyViewBy asks the drawer to
        // select the current view-by.
        initAdapters();

        registerReceiver(refreshReceiver, syncFailedFilter);

        // start progress helper
        progressHelper.start();

        // reapplyViewBy re-applies the view by and filter, which also writes them to prefs and sets
        // area back to "tasks".
        reapplyViewBy();

        // Sends the task-list-shown broadcast on every resume.
        TaskListShownBroadcaster.sendTaskListShown(this);

        Account[] accounts = AccountManager.get(getApplicationContext()).getAccountsByType("com.caltavex.mytoodle");
        for (Account account : accounts) {
            getContentResolver();
        }

        // two pane - reopen the task that was being edited
        if (twoPane && subtaskParentId == 0) {
            // Only in the normal two-pane list; a subtask view never restores the cached task, and
            // saveEditingTask does not cache one in that mode.
            restoreEditingTask();
        }
    }

    private void restoreEditingTask() {
        long editingTaskId = prefs.getLong("editingTaskId", 0);
        // 0 is the cleared value written by onEditFinished and onTaskCancelled.
        if (editingTaskId > 0) {
            // openTask checks that the row still exists and is not locally deleted, so for a
            // cached id whose task was deleted since, the two-pane edit pane is hidden instead of
            // shown.
            openTask(editingTaskId, 0);
        }
    }

    /**
     * Highlights the view-by in the drawer and restarts the spinner loader, since each folder
     * builds its own adapter. The edit fragment's menu items are then hidden.
     */
    private void selectViewBy(FilterItem viewBy) {
        int position = viewByAdapter.getPosition(viewBy);
        drawerController.selectPosition(position);
        getSupportLoaderManager().restartLoader(1, null, navigationLoaderCallbacks);

        if (taskEditFragment != null) {
            taskEditFragment.setMenuVisibility(false);
        }
    }

    /*****************************************************************************
     * Action Bar and Context Menu                                               *
     *****************************************************************************/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.task_list, menu);

        // In the subtask view, search, settings, sync, organize, documentation and about are
        // hidden.
        if (subtaskParentId != 0) {
            menu.findItem(R.id.menu_search).setVisible(false);
            menu.findItem(R.id.menu_settings).setVisible(false);
            menu.findItem(R.id.menu_sync).setVisible(false);
            menu.findItem(R.id.menu_organize).setVisible(false);
            menu.findItem(R.id.menu_documentation).setVisible(false);
            menu.findItem(R.id.menu_about).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // outside the subtask view, the drawer gets the first chance to handle the item
        if (subtaskParentId == 0 && drawerController.onOptionsItemSelected(item)) {
            return true;
        }

        // A sync from the menu asks to be told about the next connection error and checks the
        // network first, showing a dialog when offline. manual true also ignores the device sync
        // settings.
        if (item.getItemId() == R.id.menu_sync) {
            ToodledoSyncAdapter.setNotifyOnNextConnectionError(this, true);
            requestSync(this, true, true);
        } else if (item.getItemId() == R.id.menu_show) {
            Intent showIntent = new Intent(this, ShowPreferenceActivity.class);
            // The show and sort screens both get the current view-by name; restoreState scopes its
            // sort keys by the same name.
            showIntent.putExtra("viewby", navigationState.getFolder().toString());
            startActivity(showIntent);
        } else if (item.getItemId() == R.id.menu_sort) {
            Intent sortIntent = new Intent(this, SortPreferenceActivity.class);
            sortIntent.putExtra("viewby", navigationState.getFolder().toString());
            startActivity(sortIntent);
        } else if (item.getItemId() == R.id.menu_organize) {
            Intent organizeIntent = new Intent(this, OrganizeActivity.class);
            startActivity(organizeIntent);
        }  else if (item.getItemId() == R.id.menu_settings) {
            Intent prefsIntent = new Intent(this, AccountPreferenceActivity.class);
            startActivity(prefsIntent);
        } else if (item.getItemId() == R.id.menu_documentation) {
            Intent docIntent = new Intent(this, DocumentationActivity.class);
            startActivity(docIntent);
        } else if (item.getItemId() == R.id.menu_search) {
            onSearchRequested();
        } else if (item.getItemId() == R.id.menu_about) {
            Intent helpIntent = new Intent(this, AboutActivity.class);
            startActivity(helpIntent);
        } else if (item.getItemId() == android.R.id.home) {
            // app icon in action bar clicked; go back
            onBackPressed();
            return true;
        }

        // Items handled above still fall through to the base class; only the drawer case and home
        // return true early.
        return super.onOptionsItemSelected(item);
    }

    /*****************************************************************************
     * List Item Selection Interface                                             *
     *****************************************************************************/

    private void startNewTask(Uri parentUri) {

        // if we were editing an existing task then exit selection mode
        if (selecting) {
            // selecting is inherited; when it is set, the current edit is cancelled before the
            // pane is reused for a new task.
            taskEditFragment.onCancelEdit();
        }

        // two-pane mode - show in place
        if (twoPane) {
            // A null uri marks the pane as holding a new task. Save starts disabled, and the
            // account spinner is enabled here, whereas editTaskUri disables it for existing tasks.
            taskEditFragment.setTaskUri((Uri) null);
            super.setSaveEnabled(false);
            taskEditFragment.setSubtask(false);

            TaskWrapper task = taskEditFragment.buildNewTask();
            taskEditFragment.bindTask(task);

            taskEditFragment.getAccountSpinner().setEnabled(true);

            taskEditFragment.setMenuVisibility(true);

            // restore list selection to actual task
            taskListFragment.reselectItem();

            ActivityCompat.invalidateOptionsMenu(this);

            // fill with defaults
            taskEditFragment.applyFieldVisibility();
            taskEditFragment.beginTitleEdit();

        }
        // one pane edit mode - start static intent
        else {

            // start intent with no task uri
            Intent create = new Intent(Intent.ACTION_INSERT, TasksContract.contentUri);
            // The insert screen gets the current view-by and filter, plus the parent uri when a
            // subtask is being added. Request code 1234 is the same one openTask uses for editing.
            create.putExtra("com.caltavex.mytoodle.viewby", navigationState.getFolder().toString());
            create.putExtra("com.caltavex.mytoodle.filter", navigationState.getFolder().getId());

            if (parentUri != null) {
                create.putExtra("com.caltavex.mytoodle.parenturi", parentUri.toString());
            }

            startActivityForResult(create, 1234);
        }
    }

    @Override
    public void onTaskSelected(long taskId, int position) {
        // if we were editing an existing task then exit selection mode
        if (selecting) {
            taskEditFragment.onCancelEdit();
        }

        // show task
        openTask(taskId, position);
    }

    /**
     * Checks the row first. If it is gone or locally deleted, two-pane hides the edit pane and
     * one-pane does nothing. Otherwise one-pane starts an edit activity, and two-pane fills the
     * pane. loadParentUri must follow editTaskUri, which resets the subtask flag to false and the
     * parent to 0.
     */
    private void openTask(long taskId, int position) {
        Uri taskUri = ContentUris.withAppendedId(TasksContract.contentUri, taskId);

        if (!isTaskVisible(taskUri)) {

            // if task is no longer in list
            if (twoPane) {

                // clear edit pane
                taskEditFragment.hideTaskView();
            }

        } else {

            // two-pane mode - show in place
            if (twoPane) {
                editTaskUri(taskUri);
                loadParentUri(taskUri);

                taskEditFragment.setTaskUriAndBind(taskUri);

                // one pane edit mode - start static intent
            } else {
                Intent edit = new Intent(Intent.ACTION_EDIT, taskUri);
                edit.putExtra("com.caltavex.mytoodle.viewby", navigationState.getFolder().toString());
                edit.putExtra("com.caltavex.mytoodle.filter", navigationState.getFolder().getId());
                startActivityForResult(edit, 1234);
            }
        }
    }

    /**
     * Reads the task row and, only if its parent id is positive, marks the pane as a subtask of
     * that parent. For a top-level task the reset values from editTaskUri remain, and if no row is
     * found nothing changes.
     */
    public void loadParentUri(Uri taskUri) {
        TaskWrapper task = new TaskWrapper();
        Cursor c = getContentResolver().query(taskUri, null, null, null, null);

        if (c.moveToNext()) {
            task.readFromCursor(c);
            long parentId = task.getTask().parent;
            if (parentId > 0) {
                taskEditFragment.setParentId(parentId);
                taskEditFragment.setSubtask(true);
            }
        }

        c.close();
    }

    /**
     * Queries the task uri for every mapped column, limited to rows not locally deleted. Exactly
     * one row means visible; a deleted or missing task gives 0 rows and false.
     */
    private boolean isTaskVisible(Uri taskUri) {
        //  check if still in the list

        Set<String> columns = TasksContract.columnMap.keySet();
        Cursor c = getContentResolver().query(taskUri, columns.toArray(new String[columns.size()]), "localdeleted=0 ", null, null);
        boolean visible = c.getCount() == 1;
        c.close();

        return visible;
    }

    // two-pane load mode - load edit view with task
    private void editTaskUri(Uri taskUri) {

        // Resets the subtask state and loads the task. When found, its id is cached for
        // restoreEditingTask, the notes are collapsed and the task is bound with the account
        // spinner locked. When the load returns null, the pane is left unbound.
        taskEditFragment.setTaskUri(taskUri);
        taskEditFragment.setSubtask(false);
        taskEditFragment.setParentId(0l);

        TaskWrapper task = taskEditFragment.loadTask();
        if (task != null) {
            saveEditingTask(task);
            taskEditFragment.collapseNotes();
            taskEditFragment.bindTask(task);
            taskEditFragment.getAccountSpinner().setEnabled(false);

            ActivityCompat.invalidateOptionsMenu(this);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerController.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /*****************************************************************************
     * Async syncing                                                             *
     *****************************************************************************/

    public static void syncIfStale(Context context) {
        // last_synced is read from the state preferences.
        SharedPreferences sharedPrefs = StatePreferences.getStatePreferences(context);
        long last_synced = sharedPrefs.getLong("last_synced", 0);

        // last_synced is in milliseconds and defaults to 0, so a first run always counts as stale.
        // Fifteen minutes is 900000 ms, so a gap of 900001 ms or more requests a sync with no
        // offline dialog that respects the sync settings.
        long diff = Calendar.getInstance().getTimeInMillis() - last_synced;
        if (diff > 1000 * 60 * 15) { // 15 Minutes
            requestSync(context, false, false);
        }
    }

    /**
     * When offline it returns early and shows a dialog only if networkAvailableCheck is set, which
     * needs an activity context. When online, each account of the app's type gets an expedited
     * sync request. needsRefresh is set inside the account loop, so with no accounts the flag is
     * left unchanged.
     */
    public static void requestSync(final Context context, boolean networkAvailableCheck, boolean manual) {
        if (!isNetworkAvailable(context)) {
            if (networkAvailableCheck) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("No Network Connection");
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
            }
            return;
        }

        Account[] accounts = AccountManager.get(context).getAccountsByType("com.caltavex.mytoodle");
        Bundle settingsBundle = new Bundle();
        // SYNC_EXTRAS_MANUAL is set on every request, even when manual is false; the manual
        // argument only adds IGNORE_SETTINGS.
        settingsBundle.putBoolean(
                ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settingsBundle.putBoolean(
                ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

        if (manual) {
            // manual sync - perform regardless of sync settings
            settingsBundle.putBoolean(
                    ContentResolver.SYNC_EXTRAS_IGNORE_SETTINGS, true);
        }

        for (Account account : accounts) {

            needsRefresh = true;

            ContentResolver.requestSync(account, "com.caltavex.mytoodle.provider", settingsBundle);
        }
    }


    @Override
    public ListSortManager getNavigationState() {
        return navigationState;
    }

    /*****************************************************************************
     * Task Editing Fragment Callbacks                                           *
     *****************************************************************************/

    @Override
    public void onTaskDeleted() {
        // Sets the flag for a reload at the next sync idle and also refreshes the list now.
        requestRefresh();
        taskListFragment.refreshTasks();
    }

    @Override
    public void onEditFinished() {
        // Clears the cached editing id with commit, so restoreEditingTask will not reopen the
        // finished task. It then refreshes the list and requests a manual sync through
        // runOnUiThread, which runs at once when already on the UI thread.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("editingTaskId", 0);
        editor.commit();

        requestRefresh();
        taskListFragment.refreshTasks();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                requestSync(TaskListActivity.this, false, true);
            }
        });
    }

    @Override
    public void onTaskCancelled() {
        // forget the cached editing task
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("editingTaskId", 0);
        editor.commit();

        requestRefresh();
        taskListFragment.refreshTasks();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                requestSync(TaskListActivity.this, false, true);
            }
        });
    }

    @Override
    public void onTaskRefreshNeeded() {
        // Only requests a sync; the list reloads when the sync goes idle, since requestSync sets
        // needsRefresh for each account.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                requestSync(TaskListActivity.this, false, true);
            }
        });
    }

    // find a uri by serverId
    private Uri findTaskUriByServerId(Long serverId) {
        // Finds the local _id of the row with the given serverid and appends it to the content
        // uri. With no match, id stays 0 and the uri ends in /0. If several rows match, the first
        // one is used.
        Uri taskUri = null;
        Long id = 0l;

        Cursor c = getContentResolver().query(TasksContract.contentUri, new String[] { "_id" }, "serverid=?", new String[] { String.valueOf(serverId) }, null);

        if (c.moveToNext()) {
            id = c.getLong(0);
        }

        c.close();

        taskUri = ContentUris.withAppendedId(TasksContract.contentUri, id);

        return taskUri;
    }

    @Override
    public void onAddTask() {

        // In the subtask view the parent id is turned into a uri through serverid before a subtask
        // is started; otherwise a plain new task is started. Ctrl+N also comes here.
        if (subtaskParentId != 0) {
            Uri parentUri = findTaskUriByServerId(subtaskParentId);
            onAddSubtask(parentUri);
        } else {
            startNewTask(null);
        }
    }

    /*****************************************************************************
     * Preferences                                                               *
     *****************************************************************************/

    // get view by key for helper
    @Override
    public String getViewByKey() {
        return navigationState.getFolder().toString();
    }

    /**
     * Sets the folder, caches its name and resets area to tasks, then, outside the subtask view,
     * updates the drawer and spinner through selectViewBy. apply writes in the background, unlike
     * the commit calls used for editingTaskId.
     */
    private void applyViewBy(FilterItem selected) {
        navigationState.setFolder(selected);

        // cache lastUsed view by
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("viewby", selected.toString());
        editor.putString("area", "tasks");
        editor.apply();

        if (subtaskParentId == 0) {
            selectViewBy(selected);
        }
    }

    @Override
    public Long getCurrentFilter() {
        return navigationState.getFolder().getId();
    }

    /**
     * Updates the folder id and moves the spinner to the matching item (-1 when the adapter is not
     * loaded or has no match). The id is then stored under the key scoped by the current view-by
     * name.
     */
    private void setFilter(long id) {
        navigationState.getFolder().setId(id);
        setSpinnerSelection(findSelectedPosition(), subtaskParentId == 0);

        // cache lastUsed filters
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PreferenceHelper.scopedKey("filter", navigationState.getFolder().toString()), id);
        editor.apply();
    }

    /*****************************************************************************
     * List Handling                                                             *
     *****************************************************************************/
    @Override
    public void onTasksLoaded(Cursor cursor) {
        // Only two-pane has an edit pane that may need hiding.
        if (twoPane) {
            showEmptyEditor(cursor);
        }
    }

    private void showEmptyEditor(Cursor cursor) {

        // only reset the editor when the user is not editing an existing task
        if (cursor.getCount() == 0 && taskEditFragment.getTaskUri() == null) {
            taskEditFragment.hideTaskView();
        }
    }

    /**
     * Writes the row and the in-memory wrapper together, so the list override shows the change
     * before any reload. Uncompleting writes 0 to completed in both places.
     */
    public void setTaskCompleted(TaskWrapper task, boolean completed) {
        ContentValues values = new ContentValues();
        long now = Calendar.getInstance().getTimeInMillis() / 1000L;
        // modified is the current time divided by 1000, in seconds; the completion date comes from
        // DateUtils for a zero-day offset.
        long completedDate = DateUtils.toNoonEpochSeconds(DateUtils.getCalendarAfterDays(0).getTimeInMillis());
        if (completed) {
            values.put("completed", Long.valueOf(completedDate));
            values.put("modified", Long.valueOf(now));
            task.getTask().completed = completedDate;
            task.getTask().modified = now;
        } else {
            values.put("completed", Integer.valueOf(0));
            values.put("modified", Long.valueOf(now));
            task.getTask().completed = 0L;
            task.getTask().modified = now;
        }
        // Updates by local _id; the row is not queried again, because the wrapper already holds
        // the new values.
        getContentResolver().update(TasksContract.contentUri, values, "_id=?", new String[]{String.valueOf(task.getId())});

        // completing a task also completes its non-repeating subtasks
        if (completed) {
            updateNonRepeatingChildren(task, values);
        }
        // The override shows the new state right away; reload false skips a full list refresh.
        onTaskUpdated(task, false);
        // In two-pane the pane reloads from its current uri so it shows the stored values.
        if (twoPane) {
            editTaskUri(taskEditFragment.getTaskUri());
        }
    }

    /**
     * Applies the same completed and modified values to direct children whose repeat is the empty
     * string. Only when at least one row changed are those children read back, without locally
     * deleted ones, and added as overrides. Example: a parent with three children, one of them
     * repeating, updates two rows and overrides those two.
     */
    private void updateNonRepeatingChildren(TaskWrapper task, ContentValues updateCV) {
        int count = getContentResolver().update(TasksContract.contentUri, updateCV,"parent=? AND repeat=?", new String[]{String.valueOf(task.getTask().id), ""});

        if (count > 0) {
            Cursor c = getContentResolver().query(TasksContract.contentUri, null, "localdeleted=0 AND parent=? AND repeat=?", new String[]{String.valueOf(task.getTask().id), ""}, null);
            c.moveToFirst();

            while (! c.isAfterLast()) {

                TaskWrapper child = new TaskWrapper();
                child.readFromCursor(c);
                taskListFragment.getAdapter().addOverride(child);

                c.moveToNext();
            }

            taskListFragment.getAdapter().notifyDataSetChanged();

            c.close();
        }
    }

    /**
     * star is written on every call, but modified only changes when the flag actually flips; for
     * example, starring a task whose star is already 1 keeps its modified time. The wrapper's star
     * is then set to 1 or 0 to match.
     */
    public void setTaskStarred(TaskWrapper task, boolean starred) {
        ContentValues values = new ContentValues();
        values.put("star", Boolean.valueOf(starred));
        boolean wasStarred = task.getTask().star.intValue() == 1;

        // only touch the modification time when the star actually changes
        if (starred && !wasStarred || !starred && wasStarred) {
            long now = Calendar.getInstance().getTimeInMillis() / 1000L;
            values.put("modified", Long.valueOf(now));
            task.getTask().modified = now;
        }
        getContentResolver().update(TasksContract.contentUri, values, "_id=?", new String[]{String.valueOf(task.getId())});
        task.getTask().star = starred ? 1 : 0;
        onTaskUpdated(task, false);
        if (twoPane) {
            editTaskUri(taskEditFragment.getTaskUri());
        }
    }

    @Override
    public void onAddSubtask(Uri parentUri) {
        // Two-pane builds a new subtask in place, passing the parent uri to setCopySource.
        // One-pane passes the parent uri to startNewTask, which adds it as an extra on the insert
        // intent.
        if (twoPane) {
            taskEditFragment.setCopySource(parentUri);
            taskEditFragment.setTaskUri((Uri) null);
            taskEditFragment.setSubtask(true);

            TaskWrapper task = taskEditFragment.buildNewTask();
            taskEditFragment.bindTask(task);
            taskEditFragment.getAccountSpinner().setEnabled(true);
            taskEditFragment.setMenuVisibility(true);

            ActivityCompat.invalidateOptionsMenu(this);
            taskEditFragment.beginTitleEdit();
        } else {
            startNewTask(parentUri);
        }
    }

    @Override
    public void onNewSubtask() {
        // Unlike onAddSubtask, this sets no copy source and has no one-pane branch; it always
        // reuses the edit fragment.
        taskEditFragment.setTaskUri((Uri) null);
        taskEditFragment.setSubtask(true);

        TaskWrapper task = taskEditFragment.buildNewTask();
        taskEditFragment.bindTask(task);
        taskEditFragment.getAccountSpinner().setEnabled(true);
        taskEditFragment.setMenuVisibility(true);

        ActivityCompat.invalidateOptionsMenu(this);
        taskEditFragment.beginTitleEdit();
    }

    @Override
    public void onEditCleared() {
        if (taskEditFragment != null) {
            taskEditFragment.hideTaskView();
        }
    }

    @Override
    public boolean isTwoPaneSelected() {
        return selecting;
    }

    @Override
    public void setEditing(boolean editing) {
        setSaveEnabled(editing);
    }

    @Override
    public void showTitleBar(boolean active, String title) {
        // While the selection bar is active, needsRefresh is cleared, so sync-idle callbacks skip
        // the list reload. Closing the bar sets the flag again and removes the done and cancel
        // listeners so they no longer reach the edit fragment.
        super.setSelectionMode(active);
        if (active) {
            needsRefresh = false;
            bindSelectionButtons();
            doneBarTitle.setText(title);
        } else {
            needsRefresh = true;
            doneButton.setOnClickListener(null);
            cancelButton.setOnClickListener(null);
        }
    }

    // caches the editing task so it can be reopened later
    public void saveEditingTask(TaskWrapper task) {
        // Skipped in the subtask view. commit stores the id before returning, and
        // restoreEditingTask reads it on the next two-pane resume.
        if (subtaskParentId == 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("editingTaskId", task.getId());
            editor.commit();
        }
    }

    @Override
    public void onTaskUpdated(TaskWrapper task, boolean reload) {
        // A non-null task goes into the adapter as an override so it shows at once; reload also
        // asks the fragment to refresh from the provider. With no list fragment it only logs.
        if (taskListFragment == null) {
            Log.e("TaskListActivity", "Could not refresh task list!");
        } else {
            if (task != null) {
                taskListFragment.getAdapter().addOverride(task);
                taskListFragment.getAdapter().notifyDataSetChanged();
            }
            if (reload) {
                taskListFragment.refreshTasks();
            }
        }
    }

    @Override
    public void requestRefresh() {
        // Only sets the flag; the reload happens in the sync-idle callback. The flag is static, so
        // every instance of this activity and requestSync share it.
        needsRefresh = true;
    }

    @Override
    public void reapplyViewBy() {
        // Runs applyViewBy and setFilter again with the current values. This writes viewby, area
        // and the scoped filter back to prefs and, outside the subtask view, restarts the spinner
        // loader.
        applyViewBy(navigationState.getFolder());
        setFilter(navigationState.getFolder().getId());
        if (taskEditFragment != null) {
            taskEditFragment.setMenuVisibility(false);
        }
    }

    private void bindSelectionButtons() {
        // Done and cancel on the selection bar forward to the edit fragment; showTitleBar removes
        // these listeners when the bar closes.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                taskEditFragment.onDone();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                taskEditFragment.onCancelEdit();
            }
        });
    }

    @Override
    protected boolean isBackInterceptEnabled() {
        // Back is intercepted only while the drawer is open, and onBackIntercepted then just
        // closes it.
        return drawerController.isDrawerOpen();
    }

    @Override
    protected void onBackIntercepted() {
        drawerController.closeDrawer();
    }

    @Override
    public void onBackPressed() {
        // Checks in order: an open drawer is closed first. A search result, a subtask view or a
        // second press within the window leaves through the base class. Otherwise the press only
        // sets exitPressed.
        if (drawerController.isDrawerOpen()) {
            drawerController.closeDrawer();
        } else if (searchQuery != null) {
            super.onBackPressed();
        } else if (subtaskParentId != 0) {
            super.onBackPressed();
        } else if (exitPressed) {
            super.onBackPressed();
        } else {
            // require a second press within two seconds to leave
            exitPressed = true;
            Toast.makeText(this, "Press again to exit.", Toast.LENGTH_SHORT).show();
            // The Handler is created on the calling UI thread, so the reset runs there 2000 ms
            // later, after which the next press counts as a first press again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPressed = false;
                }
            }, 2000L);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled;
        // Ctrl+N adds a task
        if (keyCode == KeyEvent.KEYCODE_N && event.isCtrlPressed()) {
            onAddTask();
            handled = true;
        } else {
            handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }
}
