/*
 * Counts tasks and notes matching folders, contexts, goals, locations, tags, saved searches, due
 * dates, main views, priorities and statuses, and caches each count by a string key. Two sets of
 * caches are kept: unfiltered counts of tasks that are not locally deleted (and mostly
 * incomplete), and filtered counts whose selection buildSelection derives from the current list
 * display settings. Content observers on six content URIs clear the caches that depend on changed
 * data, and two preference listeners clear filtered or task caches when settings change. The
 * single instance must get init with a context before any count is asked for, since the caches and
 * preferences are null until then. Every query ends in queryTaskCount or queryNoteCount, which
 * return the row count of a one-column cursor.
 */
package com.caltavex.mytoodle.provider;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.caltavex.mytoodle.ListItem;
import com.caltavex.mytoodle.ListSortManager;
import com.caltavex.mytoodle.TaskFilterBuilder;
import com.caltavex.mytoodle.TaskListLoaderCallbacks;
import com.caltavex.mytoodle.filter.ContextFilter;
import com.caltavex.mytoodle.filter.DueDateFilter;
import com.caltavex.mytoodle.filter.FolderFilter;
import com.caltavex.mytoodle.filter.GoalFilter;
import com.caltavex.mytoodle.filter.FilterItem;
import com.caltavex.mytoodle.filter.LocationFilter;
import com.caltavex.mytoodle.filter.MainFilter;
import com.caltavex.mytoodle.filter.PriorityFilter;
import com.caltavex.mytoodle.filter.SavedSearchFilter;
import com.caltavex.mytoodle.filter.StatusFilter;
import com.caltavex.mytoodle.filter.TagFilter;

import java.util.ArrayList;

@TargetApi(11)
public class BadgeCounter extends DataSetObserver {

    /**
     * Shared instance, created on the first getInstance call and kept for the life of the process.
     */
    private static BadgeCounter instance = null;
    private static boolean debugEnabled = false;
    /**
     * Indexed by CacheType ordinal in the observer's log line, so these six labels must stay in
     * the same order and number as the enum values.
     */
    private static String[] typeLabels = { " goal ", " task and tag ", " folder ",
            " context ", " location ", " notebook " };

    /**
     * Unfiltered caches, cleared only by content observers or, for taskCache, by the default
     * preference listener; a null from get means the count has not been computed yet.
     */
    private CountingCache goalCache;
    private CountingCache taskCache;
    private CountingCache folderCache;
    private CountingCache contextCache;
    private CountingCache locationCache;
    private CountingCache tagCache;
    private CountingCache notesCache;
    private CountingCache listCache;

    /**
     * Filtered caches, whose counts depend on list display settings as well as data, so both
     * observers and preference listeners clear them.
     */
    private CountingCache filterGoalCache;
    private CountingCache filterTaskCache;
    private CountingCache filterFolderCache;
    private CountingCache filterContextCache;
    private CountingCache filterLocationCache;
    private CountingCache filterTagCache;
    private CountingCache filterListCache;

    /**
     * Registered in init on the "show_preference" file; any change there clears every filtered
     * cache and leaves the unfiltered ones alone.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener showPreferenceListener =
        new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences sharedPreference, String key) {
                if (debugEnabled) Log.d("BadgeCounter","Shared preferences changed.");
                filterContextCache.clear();
                filterFolderCache.clear();
                filterGoalCache.clear();
                filterLocationCache.clear();
                filterTaskCache.clear();
                filterTagCache.clear();
                filterListCache.clear();
            }
    };
    
    /**
     * Registered in init on the default shared preferences, which supply the hide-future setting
     * and are passed to describeFilter.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                public void onSharedPreferenceChanged(SharedPreferences sharedPreference, String key) {
                	if (debugEnabled) Log.d("BadgeCounter", "onSharedPreferenceChanged:key="+key);
                	// Changes to the keys "drt" and "drt_ts" are ignored; any other key clears
                	// both task caches, which hold the due date, main, priority and status counts.
                	if( ! (key.equals("drt") || key.equals("drt_ts")) ) {
                		filterTaskCache.clear();
                		taskCache.clear();
                	}
                }
    };
    

    /**
     * Null until init runs; init also uses it as the flag that it has already run once.
     */
    private Context appContext = null;

    /**
     * Shared by both query methods, which is why they are synchronized: two threads querying at
     * once would otherwise overwrite and close each other's cursor.
     */
    private Cursor cursor;
    private ToodledoContentProvider provider = null;
    /**
     * Set to false by the constructor; when true, queries go to provider instead of the content
     * resolver.
     */
    private static boolean testMode = false;

    /**
     * buildSelection sets its folder on every call, so its current folder is whatever the last
     * filtered count used.
     */
    private ListSortManager filterSettings;
    private SharedPreferences preferences;
    
    /**
     * One value per observed content URI; the ordinal also picks the log label from typeLabels.
     */
    private enum CacheType {
        GOAL, TASK, FOLDER, CONTEXT, LOCATION, NOTEBOOK
    };

    /**
     * Clears the caches that depend on one kind of data; the handler on the main looper makes
     * onChange run on the main thread.
     */
    class CacheObserver extends ContentObserver {
        private CacheType cacheType;

        public CacheObserver(CacheType type) {
            super(new Handler(Looper.getMainLooper()));
            cacheType = type;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Routes the older one-argument callback into the two-argument version, so both clear
            // the same caches.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange);
            if (debugEnabled)
                Log.d("BadgeCounter",
                    "Reseting" + typeLabels[cacheType.ordinal()] + "cache(s).");

            // Task changes fall through to clear every task-based cache below them
            switch (cacheType) {
                // Cases fall through: a TASK change clears task, tag, goal, folder, context and
                // location caches; a GOAL change clears goal, folder, context and location; a
                // CONTEXT change clears context and location only; NOTEBOOK clears just the notes
                // cache.
                case TASK:
                    taskCache.clear();
                    tagCache.clear();
                    filterTaskCache.clear();
                    filterTagCache.clear();
                case GOAL:
                    goalCache.clear();
                    filterGoalCache.clear();
                case FOLDER:
                    folderCache.clear();
                    filterFolderCache.clear();
                case CONTEXT:
                    contextCache.clear();
                    filterContextCache.clear();
                case LOCATION:
                    locationCache.clear();
                    filterLocationCache.clear();
                    break;
                case NOTEBOOK:
                    notesCache.clear();
                    break;
                default:
                    Log.e("BadgeCounter", "Unknown cache type!");
            }
            
            // Saved-search counts are task queries, so every change except a notebook change
            // clears both list caches.
            if( cacheType != CacheType.NOTEBOOK ) {
            	listCache.clear();
            	filterListCache.clear();
            }
        }
    };

    private BadgeCounter() {
        // Enable test mode if needed
        testMode = false;
    }

    /**
     * Lazily creates the instance; the object is not usable for counting until init has been
     * called on it.
     */
    public static BadgeCounter getInstance() {
        if (instance == null) {
            instance = new BadgeCounter();
        }

        return instance;
    }

    /**
     * App's context must be set before use.
     * Registers content observers and preference listeners.
     *
     * @param context application context
     */
    public void init(Context context) {
        // Only the first call takes effect. Caches are created before observers and listeners are
        // registered, so no callback can find a null cache.
        if (appContext == null) {
            appContext = context;

            // Create new caches
            createCaches();

            // Register observers
            registerObservers();
            
            filterSettings = new ListSortManager(context);
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
            
            SharedPreferences showPreferences = 
            		context.getSharedPreferences("show_preference", Context.MODE_PRIVATE);
            showPreferences.registerOnSharedPreferenceChangeListener(showPreferenceListener);
        }
    }

    /**
     * Create new caches.
     */
    private void createCaches() {
        goalCache = new CountingCache();
        taskCache = new CountingCache();
        folderCache = new CountingCache();
        contextCache = new CountingCache();
        locationCache = new CountingCache();
        tagCache = new CountingCache();

        listCache = new CountingCache();
        notesCache = new CountingCache();

        filterGoalCache = new CountingCache();
        filterTaskCache = new CountingCache();
        filterFolderCache = new CountingCache();
        filterContextCache = new CountingCache();
        filterLocationCache = new CountingCache();
        filterTagCache = new CountingCache();
        filterListCache = new CountingCache();
    }

    /**
     * Builds the filtered selection for one filter item, appending a bound argument to args for
     * each placeholder in order; the string and args must be passed to the query together. It also
     * sets the item as filterSettings' folder, which the last step reads back.
     */
    private String buildSelection(FilterItem filterFolder, ArrayList<String> args) {
        this.filterSettings.setFolder(filterFolder);

        // Every selection starts by excluding locally deleted rows; each append step adds further
        // conditions to this string.
        String selection = "localdeleted=0";
        String folder = TaskListLoaderCallbacks.displayLabel(filterFolder,
                filterSettings.getStore().getShowRecentlyCompleted());

        selection = TaskFilterBuilder.appendCompletedFilter(selection, args, folder,
                filterSettings.getStore().isIndented());
        // The hide-future preference is stored as a string and defaults to "6"; Integer.valueOf
        // throws NumberFormatException if a non-numeric value is stored.
        selection = TaskFilterBuilder.appendDateFilter(selection, args, filterSettings.getStore()
                .isShowFuture(), Integer.valueOf(preferences.getString(
                		"preference_hide_future_tasks", String.valueOf(6))), false);
        // The priority, status, context and tag conditions are added only when
        // TaskListLoaderCallbacks says this kind of filter item uses them.
        if (TaskListLoaderCallbacks.includePriorityFilter(filterFolder)) {
            selection = TaskFilterBuilder.appendPriorityFilter(selection, args, filterSettings
                    .getStore().isShowNegativePriority(), false);
        }

        if (TaskListLoaderCallbacks.includeStatusFilter(filterFolder))
            selection = TaskFilterBuilder.appendStatusFilter(selection, args, filterSettings
                    .getStore().isShowDeferred(), false);

        if (TaskListLoaderCallbacks.includeContextFilter(filterFolder)) {
            selection = TaskFilterBuilder.appendContextFilter(selection, args, filterSettings
                    .getStore().getContextFilter(), false);
        }

        if (TaskListLoaderCallbacks.includeTagFilter(filterFolder)) {
            selection = TaskFilterBuilder.appendTagFilter(selection, args, filterSettings
                    .getStore().getTagFilter(), false);
        }

        // The item's own condition is appended last, after all the display-setting conditions.
        selection = filterSettings.getFolder().describeFilter(selection, args, preferences, false);

        return selection;
    }

    /**
     * Register data observer for all necessary content providers.
     */
    private void registerObservers() {
        // Passing true also reports changes to URIs below each base URI, so item-level changes
        // clear the caches too.
        appContext.getContentResolver().registerContentObserver(GoalTable.contentUri, true,
                new CacheObserver(CacheType.GOAL));
        appContext.getContentResolver().registerContentObserver(TasksContract.contentUri, true,
                new CacheObserver(CacheType.TASK));
        appContext.getContentResolver().registerContentObserver(FolderTable.contentUri, true,
                new CacheObserver(CacheType.FOLDER));
        appContext.getContentResolver().registerContentObserver(LocationTable.contentUri, true,
                new CacheObserver(CacheType.LOCATION));
        appContext.getContentResolver().registerContentObserver(ContextTable.contentUri, true,
                new CacheObserver(CacheType.CONTEXT));
        appContext.getContentResolver().registerContentObserver(NotebookTable.contentUri, true,
                new CacheObserver(CacheType.NOTEBOOK));
    }

    /**
     * Returns the count of tasks in folder id that pass the current display settings, computing
     * and caching it on a miss. The id must be a decimal number, since Long.parseLong throws
     * NumberFormatException otherwise.
     */
    public int getFilteredFolderCount(String id) {

        Integer count = filterFolderCache.get(id);
        if (count == null) {

            ArrayList<String> args = new ArrayList<String>();
            FilterItem filterFolder = new FolderFilter();
            filterFolder.setId(Long.parseLong(id));
            String selection = buildSelection(filterFolder, args);

            count = countTasksWithSelection(args.toArray(new String[args.size()]), selection);
            filterFolderCache.put(id, count);
        }

        if (debugEnabled)
            Log.d("BadgeCounter", "FilterFolderCache: " + filterFolderCache.toString());
        return count;
    }

    /**
     * Returns the cached or freshly queried count of incomplete tasks whose folder column equals
     * id; an id of "-1" counts recent tasks instead.
     */
    public int getFolderCount(String id) {
        Integer count = folderCache.get(id);
        if (count == null) {
            count = countTasksWhere("folder", id);
            folderCache.put(id, count);
        }
        if (debugEnabled)
            Log.d("BadgeCounter", "FolderCache: " + folderCache.toString());
        return count;
    }

    /**
     * Same pattern as getFilteredFolderCount, using a context filter and the filtered context
     * cache.
     */
    public int getFilteredContextCount(String id) {

        Integer count = filterContextCache.get(id);
        if (count == null) {

            ArrayList<String> args = new ArrayList<String>();
            FilterItem filterContext = new ContextFilter();
            filterContext.setId(Long.parseLong(id));

            String selection = buildSelection(filterContext, args);
            count = countTasksWithSelection(args.toArray(new String[args.size()]), selection);

            filterContextCache.put(id, count);
        }

        if (debugEnabled)
            Log.d("BadgeCounter", "FilterContextCache: " + filterContextCache.toString());
        return count;
    }

    /**
     * Same pattern as getFolderCount, matching the context column.
     */
    public int getContextCount(String id) {
        Integer count = contextCache.get(id);
        if (count == null) {
            count = countTasksWhere("context", id);
            contextCache.put(id, count);
        }
        if (debugEnabled)
            Log.d("BadgeCounter", "ContextCache: " + contextCache.toString());
        return count;
    }

    /**
     * Same pattern as getFilteredFolderCount, using a goal filter and the filtered goal cache.
     */
    public int getFilteredGoalCount(String id) {

        Integer count = filterGoalCache.get(id);
        if (count == null) {

            ArrayList<String> args = new ArrayList<String>();
            FilterItem filterGoal = new GoalFilter();
            filterGoal.setId(Long.parseLong(id));

            String selection = buildSelection(filterGoal, args);
            count = countTasksWithSelection(args.toArray(new String[args.size()]), selection);

            filterGoalCache.put(id, count);
        }

        if (debugEnabled)
            Log.d("BadgeCounter", "FilterGoalCache: " + filterGoalCache.toString());
        return count;
    }

    /**
     * Same pattern as getFolderCount, matching the goal column.
     */
    public int getGoalCount(String id) {
        Integer count = goalCache.get(id);
        if (count == null) {
            count = countTasksWhere("goal", id);
            goalCache.put(id, count);
        }
        if (debugEnabled)
            Log.d("BadgeCounter", "GoalCache: " + goalCache.toString());
        return count;
    }

    /**
     * Same pattern as getFilteredFolderCount, using a location filter and the filtered location
     * cache.
     */
    public int getFilteredLocationCount(String id) {

        Integer count = filterLocationCache.get(id);
        if (count == null) {

            ArrayList<String> args = new ArrayList<String>();
            FilterItem filterLocation = new LocationFilter();
            filterLocation.setId(Long.parseLong(id));

            String selection = buildSelection(filterLocation, args);
            count = countTasksWithSelection(args.toArray(new String[args.size()]), selection);

            filterLocationCache.put(id, count);
        }

        if (debugEnabled)
            Log.d("BadgeCounter", "FilterLocationCache: " + filterLocationCache.toString());
        return count;
    }

    /**
     * Same pattern as getFolderCount, matching the location column.
     */
    public int getLocationCount(String id) {
        Integer count = locationCache.get(id);
        if (count == null) {
            count = countTasksWhere("location", id);
            locationCache.put(id, count);
        }
        if (debugEnabled)
            Log.d("BadgeCounter", "LocationCache: " + locationCache.toString());
        return count;
    }

    /**
     * Keyed by item.name while the query uses item.id, so two items with the same name share one
     * cached count.
     */
    public int getFilteredTagCount(ListItem item) {

        Integer count = filterTagCache.get(item.name);
        if (count == null) {
            count = countTasksInFolder(item.id);
            filterTagCache.put(item.name, count);
        }

        if (debugEnabled)
            Log.d("BadgeCounter", "FilterTagCache: " + filterTagCache.toString());
        return count;
    }

    /**
     * Unfiltered tag count, also keyed by name; an item id of -1 counts recent tasks instead.
     */
    public int getTagCount(ListItem item) {
        Integer count = tagCache.get(item.name);
        if (count == null) {
            count = countIncompleteTasksInFolder(item.id);
            tagCache.put(item.name, count);
        }

        if (debugEnabled)
            Log.d("BadgeCounter", "TagCache: " + tagCache.toString());

        return count;
    }
    
    /**
     * Filtered count for saved search id, running the search's own condition through
     * buildSelection; the cache key is the id as a decimal string.
     */
    public int getFilteredListCount(long id) {

    	int count;
    	Integer cached = filterListCache.get(String.valueOf(id));
		if (cached == null) {
			FilterItem item = new SavedSearchFilter(appContext);
			item.setId(id);
			
			ArrayList<String> args = new ArrayList<String>();
			String selection = buildSelection(item, args);
			
			String[] selectionArgs = new String[args.size()];
            args.toArray(selectionArgs);

            count = queryTaskCount(selection, selectionArgs);
            filterListCache.put(String.valueOf(id), count);
		} else {
			count = cached;
		}

		return count;

    }

    /**
     * The cache key is only the id, so a cached count computed with one showCompleted value is
     * returned for the other until a task change clears listCache.
     */
    public int getListCount(long id, boolean showCompleted) {
        int count;

        Integer cached = listCache.get(String.valueOf(id));
        if (cached == null) {
        	FilterItem item = new SavedSearchFilter(appContext);
			item.setId(id);

            // The trailing spaces keep the concatenated conditions separated; for example
            // showCompleted false gives "localdeleted=0 AND completed=0 " before describeFilter
            // appends the search's own condition.
            String selection = "localdeleted=0 ";
            if( ! showCompleted )
            	selection += "AND completed=0 ";
            
            ArrayList<String> arguments = new ArrayList<String>();
            selection = item.describeFilter(selection, arguments, preferences, false);
            String[] selectionArgs = new String[arguments.size()];
            arguments.toArray(selectionArgs);

            count = queryTaskCount(selection, selectionArgs);
            listCache.put(String.valueOf(id), count);
        } else {
            count = cached;
        }

        return count;
    }

    /**
     * The selection is built, and filterSettings' folder updated, on every call, even when the
     * count is then taken from the cache.
     */
    public int getFilteredDueDateCount(int id) {
    	ArrayList<String> filterArgs = new ArrayList<String>();
    	FilterItem filterFolder = new DueDateFilter();
		filterFolder.setId(id);
		
		String selection = buildSelection(filterFolder, filterArgs);
		String[] selectionArgs = new String[filterArgs.size()];
        filterArgs.toArray(selectionArgs);
        
        int count;
        // Prefixed keys keep due date, main, priority and status counts apart inside the one
        // filterTaskCache; id 3 gives "__DD-3".
        String dueDateKey = "__DD-" + id;
        Integer cached = filterTaskCache.get(dueDateKey);
        if (cached == null) {
            count = countTasksMatching(selection, selectionArgs);
            filterTaskCache.put(dueDateKey, count);
        } else {
            count = cached;
        }

        if (debugEnabled)
            Log.d("BadgeCounter", "FilterTaskCache: " + filterTaskCache.toString());

        return count;
    }
    /**
     * Unfiltered due-date count of incomplete tasks; describeFilter gets null preferences here,
     * while most other callers pass the default preferences.
     */
    public int getDueDateCount(int id) {
    	DueDateFilter due = new DueDateFilter();
    	due.setId(id);
    	
    	ArrayList<String> arguments = new ArrayList<String>();
        String selection = due.describeFilter("localdeleted=0 AND completed=0 ",
        		arguments, null, false);
        String[] selectionArgs = new String[arguments.size()];
        arguments.toArray(selectionArgs);

        int count;
        String dueDateKey = "__DD-" + id;
        Integer cached = taskCache.get(dueDateKey);
        if (cached == null) {
            count = countTasksMatching(selection, selectionArgs);
            taskCache.put(dueDateKey, count);
        } else {
            count = cached;
        }

        if (debugEnabled)
            Log.d("BadgeCounter", "Task(DueDateCache): " + taskCache.toString());

        return count;
    }
    
    /**
     * Filtered count for main view id, stored in filterTaskCache under "__MainF-" plus the id.
     */
    public int getFilteredMainFolderCount(int id) {
    	ArrayList<String> filterArgs = new ArrayList<String>();
    	FilterItem filterFolder = new MainFilter();
		filterFolder.setId(id);
		
		String selection = buildSelection(filterFolder, filterArgs);
		String[] selectionArgs = new String[filterArgs.size()];
        filterArgs.toArray(selectionArgs);

        int count;
        String mainKey = "__MainF-" + id;
        Integer cached = filterTaskCache.get(mainKey);
        if (cached == null) {
            count = countTasksMatching(selection, selectionArgs);
            filterTaskCache.put(mainKey, count);
        } else {
            count = cached;
        }

        if (debugEnabled)
            Log.d("BadgeCounter", "FilterTaskCache: " + filterTaskCache.toString());

        return count;
    }
    
    public int getMainFolderCount(int id) {
        
    	MainFilter main = new MainFilter();
    	main.setId(id);
    	
    	ArrayList<String> arguments = new ArrayList<String>();
    	String selection = "localdeleted=0";
    	// Id 4 is the one main view counted without the completed=0 condition; every other id
    	// counts incomplete tasks only.
    	if(4 != id)
    		selection = selection + " AND completed=0 ";
        selection = main.describeFilter(selection, arguments, preferences, false);
        
        String[] selectionArgs = new String[arguments.size()];
        arguments.toArray(selectionArgs);

        int count;
        // "__Main-" in taskCache is distinct from the "__MainF-" key used for the filtered count
        // in filterTaskCache.
        String mainKey = "__Main-" + id;
        Integer cached = taskCache.get(mainKey);
        if (cached == null) {
            count = countTasksMatching(selection, selectionArgs);
            taskCache.put(mainKey, count);
        } else {
            count = cached;
        }

        if (debugEnabled)
            Log.d("BadgeCounter", "TaskCache: " + taskCache.toString());

        return count;
    }

    /**
     * Counts notes (not tasks) for main view id through MainViewBy, caching under "NM-" plus the
     * id in notesCache, which only notebook changes clear.
     */
    public int getNoteCount(int id) {

        com.caltavex.mytoodle.viewby.MainViewBy filter = new com.caltavex.mytoodle.viewby.MainViewBy();
        filter.setFilter(id);

        ArrayList<String> args = new ArrayList<String>();
        String selection = filter.appendFilter("localdeleted=0", args);

        int count;
        String[] selectionArgs = new String[args.size()];
        args.toArray(selectionArgs);
        String noteKey = "NM-" + id;
        Integer cached = notesCache.get(noteKey);
        if (cached == null) {
            count = queryNoteCount(selection, selectionArgs);
            notesCache.put(noteKey, count);
        } else {
            count = cached;
        }

        if (debugEnabled)
            Log.d("BadgeCounter", "NotesCache: " + notesCache.toString());
        return count;
    }

    /**
     * Counts notes for folder id through FolderViewBy; the "__NF-" prefix keeps these keys apart
     * from the "NM-" keys in the same notesCache.
     */
    public int getFilteredNoteCount(int id) {

        com.caltavex.mytoodle.viewby.FolderViewBy filter = new com.caltavex.mytoodle.viewby.FolderViewBy();
        filter.setFilter(id);

        ArrayList<String> args = new ArrayList<String>();
        String selection = filter.appendFilter("localdeleted=0", args);

        int count;
        String[] selectionArgs = new String[args.size()];
        args.toArray(selectionArgs);
        String noteKey = "__NF-" + id;
        Integer cached = notesCache.get(noteKey);
        if (cached == null) {
            count = queryNoteCount(selection, selectionArgs);
            notesCache.put(noteKey, count);
        } else {
            count = cached;
        }

        if (debugEnabled)
            Log.d("BadgeCounter", "NotesCache: " + notesCache.toString());
        return count;
    }

    /**
     * Filtered priority count; its "__P-" key lives in filterTaskCache, so it does not collide
     * with the same key in taskCache used by getPriorityCount.
     */
    public int getFilteredPriorityCount(int id) {
        
    	ArrayList<String> filterArgs = new ArrayList<String>();
    	FilterItem filterFolder = new PriorityFilter();
		filterFolder.setId(id);
		
		String selection = buildSelection(filterFolder, filterArgs);
		String[] selectionArgs = new String[filterArgs.size()];
        filterArgs.toArray(selectionArgs);

        int count;
        String priorityKey = "__P-" + id;
        Integer cached = filterTaskCache.get(priorityKey);
        if (cached == null) {
            count = countTasksMatching(selection, selectionArgs);
            filterTaskCache.put(priorityKey, count);
        } else {
            count = cached;
        }

        if (debugEnabled)
            Log.d("BadgeCounter", "FilterTaskCache: " + filterTaskCache.toString());

        return count;
    }
    /**
     * Unfiltered priority count of incomplete tasks, passing null preferences to describeFilter.
     */
    public int getPriorityCount(int id) {
        
    	PriorityFilter priority = new PriorityFilter();
    	priority.setId(id);
    	
    	ArrayList<String> arguments = new ArrayList<String>();
        String selection = priority.describeFilter("localdeleted=0 AND completed=0 ",
        		arguments, null, false);
        String[] selectionArgs = new String[arguments.size()];
        arguments.toArray(selectionArgs);

        int count;
        String priorityKey = "__P-" + id;
        Integer cached = taskCache.get(priorityKey);
        if (cached == null) {
            count = countTasksMatching(selection, selectionArgs);
            taskCache.put(priorityKey, count);
        } else {
            count = cached;
        }

        if (debugEnabled)
            Log.d("BadgeCounter", "Tasks(PriorityCache): " + taskCache.toString());

        return count;
    }
    
    /**
     * Filtered status count, cached under "__S-" plus the id in filterTaskCache.
     */
    public int getFilteredStatusCount(int id) {
        
    	ArrayList<String> filterArgs = new ArrayList<String>();
    	FilterItem filterFolder = new StatusFilter();
		filterFolder.setId(id);
		
		String selection = buildSelection(filterFolder, filterArgs);
		String[] selectionArgs = new String[filterArgs.size()];
        filterArgs.toArray(selectionArgs);

        int count;
        String statusKey = "__S-" + id;
        Integer cached = filterTaskCache.get(statusKey);
        if (cached == null) {
            count = countTasksMatching(selection, selectionArgs);
            filterTaskCache.put(statusKey, count);
        } else {
            count = cached;
        }

        if (debugEnabled)
            Log.d("BadgeCounter", "FilterTaskCache: " + filterTaskCache.toString());

        return count;
    }
    /**
     * Unfiltered status count of incomplete tasks, passing null preferences to describeFilter.
     */
    public int getStatusCount(int id) {
    	StatusFilter status = new StatusFilter();
    	status.setId(id);
    	
    	ArrayList<String> arguments = new ArrayList<String>();
        String selection = status.describeFilter("localdeleted=0 AND completed=0 ",
        		arguments, null, false);
        String[] selectionArgs = new String[arguments.size()];
        arguments.toArray(selectionArgs);

        int count;
        String statusKey = "__S-" + id;
        Integer cached = taskCache.get(statusKey);
        if (cached == null) {
            count = countTasksMatching(selection, selectionArgs);
            taskCache.put(statusKey, count);
        } else {
            count = cached;
        }

        if (debugEnabled)
            Log.d("BadgeCounter", "Tasks(StatusCache): " + taskCache.toString());

        return count;
    }
    
    /**
     * Counts incomplete, not deleted tasks whose column named by where equals id; the column name
     * is concatenated into the SQL, so callers pass only the fixed names folder, context, goal or
     * location.
     */
    private int countTasksWhere(String where, String id) {
        int count;

        if ("-1".equals(id)) {
            count = countRecentTasks();
        } else {
            // Add incomplete filter
            ArrayList<String> args = new ArrayList<String>();
            // The id goes into args first because the "where=?" placeholder comes before the
            // appended selection. For example, where "folder" and id "7" give "folder=? AND
            // localdeleted=0 AND completed=0 ..." with "7" as the first argument.
            args.add(id);
            String selection = TaskFilterBuilder.appendCompletedFilter("localdeleted=0 "
                    + "AND completed=0 ", args, "Show Recent", false);

            String[] selectionArgs = new String[args.size()];
            args.toArray(selectionArgs);

            count = queryTaskCount(where + "=? AND " + selection, selectionArgs);
        }

        return count;
    }

    /**
     * Despite the name, counts tasks matching tag filter id under the current display settings,
     * via buildSelection.
     */
    private int countTasksInFolder(long id) {
        FilterItem filterFolder = new TagFilter(appContext);
        filterFolder.setId(id);
        
        ArrayList<String> args = new ArrayList<String>();
        String selection = buildSelection(filterFolder, args);

        String[] selectionArgs = new String[args.size()];
        args.toArray(selectionArgs);

        return queryTaskCount(selection, selectionArgs);
    }

    /**
     * Counts incomplete, not deleted tasks matching tag filter id without display settings; id -1
     * gives the recent-task count instead.
     */
    private int countIncompleteTasksInFolder(long id) {
        int count;

        if (-1L == id) {
            count = countRecentTasks();
        } else {
            FilterItem filterFolder = new TagFilter(appContext);
            filterFolder.setId(id);
            ArrayList<String> args = new ArrayList<String>();
            String selection = filterFolder.describeFilter("localdeleted=0 "
                    + "AND completed=0 ", args, preferences, false);

            String[] selectionArgs = new String[args.size()];
            args.toArray(selectionArgs);

            count = queryTaskCount(selection, selectionArgs);
        }

        return count;
    }
    
    /**
     * Wrapper taking args before the selection, the reverse of queryTaskCount's order.
     */
    private int countTasksWithSelection(String[] selectionArgs, String selection) {
        return queryTaskCount(selection, selectionArgs);
    }

    /**
     * Wrapper with the same parameter order as queryTaskCount.
     */
    private int countTasksMatching(String selection, String[] selectionArgs) {
        return queryTaskCount(selection, selectionArgs);
    }
    
    /**
     * Queries the notebook URI and returns the number of rows; only the title column is fetched
     * because only the row count is used.
     */
    private synchronized int queryNoteCount(String selection, String[] selectionArgs) {

        String[] projection = {"title"};

        if (testMode) {
            if (provider != null)
                cursor = provider.query(NotebookTable.contentUri, projection,
                        selection, selectionArgs, null);
            else
                Log.e("BadgeCounter", "Provider is not set for testing!");
        } else {
            if (appContext != null)
                cursor = appContext.getContentResolver().query(NotebookTable.contentUri, projection,
                        selection, selectionArgs, null);
            else
                Log.e("BadgeCounter", "Context is not set!");

        }
        // A missing context or provider, or a null cursor from the query, gives a count of 0. The
        // cursor is closed here, so it is never reused after this method returns.
        int count = cursor == null ? 0 : cursor.getCount();
        if (cursor != null)
            cursor.close();

        return count;
    }

    /**
     * Counts incomplete, not deleted tasks after appending the "Show Recent" completed filter;
     * used for item id -1 and open to callers.
     */
    public int countRecentTasks() {
        ArrayList<String> args = new ArrayList<String>();
        String selection = TaskFilterBuilder.appendCompletedFilter("localdeleted=0 "
                + "AND completed=0 ", args, "Show Recent", false);
        String[] selectionArgs = new String[args.size()];
        args.toArray(selectionArgs);
        return queryTaskCount(selection, selectionArgs);
    }

    /**
     * Same as queryNoteCount but against the tasks URI; every task count in this class ends here.
     */
    private synchronized int queryTaskCount(String selection, String[] selectionArgs) {
        String[] projection = {"title"};

        if (testMode) {
            if (provider != null)
                cursor = provider.query(TasksContract.contentUri, projection,
                        selection, selectionArgs, null);
            else
                Log.e("BadgeCounter", "Provider is not set for testing!");
        } else {
            if (appContext != null)
                cursor = appContext.getContentResolver().query(TasksContract.contentUri, projection,
                        selection, selectionArgs, null);
            else
                Log.e("BadgeCounter", "Context is not set!");

        }
        int count = cursor == null ? 0 : cursor.getCount();
        if (cursor != null)
            cursor.close();

        return count;
    }

}
