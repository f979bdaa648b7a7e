/*
 * Serves the app's SQLite data (tasks, folders, contexts, goals, locations, notebooks, widgets,
 * tags, saved searches, collaborators) through content URIs, each URI pattern mapped to an integer
 * code that query, getType, insert, delete and update switch on. Every write checks for a
 * caller_is_syncadapter query parameter: plain callers get rows flagged as locally added, updated
 * or deleted, while sync-adapter writes clear those flags and delete rows outright. Deletes by
 * plain callers remove rows that never reached the server but only flag the others. Plain-caller
 * writes also send a provider-changed broadcast after the database change. An account listener
 * purges rows whose account is no longer registered.
 */
package com.caltavex.mytoodle.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.caltavex.mytoodle.broadcast.ProviderChangedBroadcaster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ToodledoContentProvider extends ContentProvider implements
		OnAccountsUpdateListener {

	/**
	 * Root authority URI; getType returns null for exactly this URI, before the matcher is
	 * consulted.
	 */
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.caltavex.mytoodle.provider");

	/**
	 * Created in onCreate; every operation gets its database from this helper, so none may run
	 * before onCreate.
	 */
	private ToodledoDatabaseHelper dbHelper;

	@Override
	public boolean onCreate() {
		dbHelper = new ToodledoDatabaseHelper(getContext());
		AccountManager am = AccountManager.get(getContext());
		// A null handler delivers callbacks on the main thread, and false means the listener is
		// not called at once with the current accounts, so stale accounts are purged only on the
		// next account change.
		am.addOnAccountsUpdatedListener(this, null, false);

		dbHelper.setCaseSensitiveLike(false);
		return true;
	}

	public static final UriMatcher URI_MATCHER = buildUriMatcher();

	private static UriMatcher buildUriMatcher() {
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI("com.caltavex.mytoodle.provider", "tasks", 1);
		matcher.addURI("com.caltavex.mytoodle.provider", "tasks/#", 2);
		matcher.addURI("com.caltavex.mytoodle.provider", "folders", 3);
		matcher.addURI("com.caltavex.mytoodle.provider", "folders/#", 4);
		matcher.addURI("com.caltavex.mytoodle.provider", "contexts", 5);
		matcher.addURI("com.caltavex.mytoodle.provider", "contexts/#", 6);
		matcher.addURI("com.caltavex.mytoodle.provider", "goals", 7);
		matcher.addURI("com.caltavex.mytoodle.provider", "goals/#", 8);
		matcher.addURI("com.caltavex.mytoodle.provider", "locations", 9);
		matcher.addURI("com.caltavex.mytoodle.provider", "locations/#", 10);
		matcher.addURI("com.caltavex.mytoodle.provider", "notebooks", 11);
		matcher.addURI("com.caltavex.mytoodle.provider", "notebooks/#", 12);
		matcher.addURI("com.caltavex.mytoodle.provider", "widgets", 13);
		matcher.addURI("com.caltavex.mytoodle.provider", "widgets/#", 14);
		matcher.addURI("com.caltavex.mytoodle.provider", "tags", 15);
		matcher.addURI("com.caltavex.mytoodle.provider", "savedsearches", 16);
		matcher.addURI("com.caltavex.mytoodle.provider", "collaborators", 17);

		return matcher;
	}

	/**
	 * Returns its argument unchanged, so each extra projection entry below maps a column name to
	 * itself.
	 */
	private String column(String s) {
		return s;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] args, String sortOrder) {
		// Strict mode makes the builder check the caller's selection on its own, so it cannot
		// reach past its own WHERE clause into the rest of the statement.
		SQLiteQueryBuilder b = new SQLiteQueryBuilder();
		b.setStrict(true);
		String groupBy = null;
		switch (URI_MATCHER.match(uri)) {
		case 1:
			// Only presence matters: both ?indented=1 and an empty ?indented= select the indented
			// view.
			boolean indented = uri.getQueryParameter("indented") != null;
			if (indented) {
				b.setTables("tasks_indented");
				// The shared contract map is copied so the extra view columns added below never
				// leak into plain task queries.
				Map<String, String> map = new HashMap<String, String>(
						TasksContract.columnMap);
				map.put(column("title"), column("title"));
				map.put(column("importance"), column("importance"));
				map.put(column("duedate"), column("duedate"));
				map.put(column("length"), column("length"));
				map.put(column("folder_ord"), column("folder_ord"));
				map.put(column("priority"), column("priority"));
				map.put(column("status"), column("status"));
				map.put(column("context_name"), column("context_name"));
				map.put(column("goal_name"), column("goal_name"));
				map.put(column("startdate"), column("startdate"));
				map.put(column("star"), column("star"));
				map.put(column("location_name"), column("location_name"));
				map.put(column("timer_total"), column("timer_total"));
				map.put(column("tag"), column("tag"));
				map.put(column("modified"), column("modified"));
				map.put(column("added"), column("added"));
				b.setProjectionMap(map);
				// Each branch ends in its own break, so neither falls through into case 2.
				break;
			} else {
				b.setTables("tasksv");
				b.setProjectionMap(TasksContract.columnMap);
				break;
			}
		case 2:
			b.setTables("tasksv");
			b.setProjectionMap(TasksContract.columnMap);
			// The builder ANDs this id clause with the caller's selection, so a caller selection
			// can only narrow the single row.
			b.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case 3:
			b.setTables("foldersv");
			b.setProjectionMap(FolderTable.columnMap);
			break;
		case 4:
			b.setTables("foldersv");
			b.setProjectionMap(FolderTable.columnMap);
			b.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case 5:
			b.setTables("contexts");
			b.setProjectionMap(ContextTable.columnMap);
			break;
		case 6:
			b.setTables("contexts");
			b.setProjectionMap(ContextTable.columnMap);
			b.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case 7:
			b.setTables("goals");
			b.setProjectionMap(GoalTable.columnMap);
			break;
		case 8:
			b.setTables("goals");
			b.setProjectionMap(GoalTable.columnMap);
			b.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case 9:
			b.setTables("locations");
			b.setProjectionMap(LocationTable.columnMap);
			break;
		case 10:
			b.setTables("locations");
			b.setProjectionMap(LocationTable.columnMap);
			b.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case 11:
			b.setTables("notebooksv");
			b.setProjectionMap(NotebookTable.columnMap);
			break;
		case 12:
			b.setTables("notebooksv");
			b.setProjectionMap(NotebookTable.columnMap);
			b.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case 13:
			b.setTables("widgets");
			b.setProjectionMap(WidgetsContract.columnMap);
			break;
		case 14:
			b.setTables("widgets");
			b.setProjectionMap(WidgetsContract.columnMap);
			b.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case 15:
			b.setTables("tasks");
			// Only "tag" is in the map, and grouping by it yields one row per distinct tag value
			// in the tasks table.
			Map<String, String> projectionMap = new HashMap<String, String>();
			projectionMap.put("tag", "tag");
			b.setProjectionMap(projectionMap);
			groupBy = "tag";
			break;
		case 16:
			b.setTables("savedsearches");
			b.setProjectionMap(SavedSearchTable.columnMap);
			break;
		case 17:
			b.setTables("collaborators");
			b.setProjectionMap(CollaboratorsContract.projectionMap);
			break;
		default:
			throw new IllegalArgumentException("URI " + uri + " not supported");
		}
		// The writable database serves reads too, through the same helper as the writes.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor c = b.query(db, projection, selection, args, groupBy, null,
				sortOrder);
		// Registering the request URI lets a later notifyChange on this URI reach the returned
		// cursor.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		if (uri.equals(CONTENT_URI)) {
			return null;
		}
		// Codes 15 to 17 have no MIME type here and fall to the default, which throws even though
		// query accepts them.
		switch (URI_MATCHER.match(uri)) {
		case 1:
			return "vnd.android.cursor.dir/vnd.caltavex.mytoodle.task";
		case 2:
			return "vnd.android.cursor.item/vnd.caltavex.mytoodle.task";
		case 3:
			return "vnd.android.cursor.dir/vnd.caltavex.mytoodle.folder";
		case 4:
			return "vnd.android.cursor.item/vnd.caltavex.mytoodle.folder";
		case 5:
			return "vnd.android.cursor.dir/vnd.caltavex.mytoodle.context";
		case 6:
			return "vnd.android.cursor.item/vnd.caltavex.mytoodle.context";
		case 7:
			return "vnd.android.cursor.dir/vnd.caltavex.mytoodle.goal";
		case 8:
			return "vnd.android.cursor.item/vnd.caltavex.mytoodle.goal";
		case 9:
			return "vnd.android.cursor.dir/vnd.caltavex.mytoodle.location";
		case 10:
			return "vnd.android.cursor.item/vnd.caltavex.mytoodle.location";
		case 11:
			return "vnd.android.cursor.dir/vnd.caltavex.mytoodle.notebook";
		case 12:
			return "vnd.android.cursor.item/vnd.caltavex.mytoodle.notebook";
		case 13:
			return "vnd.android.cursor.dir/vnd.caltavex.mytoodle.widget";
		case 14:
			return "vnd.android.cursor.item/vnd.caltavex.mytoodle.widget";
		default:
			Log.e("ToodledoContentProvider", "unknown uri:" + uri);
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long id;
		// Like every other method here, only the parameter's presence counts, not its value.
		boolean isSyncAdapter = uri.getQueryParameter("caller_is_syncadapter") != null;

		if (isSyncAdapter) {
			// This mutates the caller's ContentValues; the flag is added before the switch, so
			// tables without sync flags remove it again below.
			values.put("localadded", false);
		} else {
			values.put("localadded", true);
		}
		switch (URI_MATCHER.match(uri)) {
		case 1:
			id = db.insert("tasks", "_id", values);
			// The third argument asks for a network sync only for plain callers, so the sync
			// adapter's own inserts do not schedule another sync.
			getContext().getContentResolver().notifyChange(uri, null,
					!isSyncAdapter);
			// db.insert returns the new row id, for example 57, giving the contract's content URI
			// plus /57; if the insert fails SQLite returns -1 and the URI ends in /-1.
			uri = TasksContract.contentUri.buildUpon()
					.appendPath(String.valueOf(id)).build();
			break;
		case 3:
			id = db.insert("folders", "_id", values);
			getContext().getContentResolver().notifyChange(uri, null,
					!isSyncAdapter);
			uri = FolderTable.contentUri.buildUpon()
					.appendPath(String.valueOf(id)).build();
			break;
		case 5:
			id = db.insert("contexts", "_id", values);
			getContext().getContentResolver().notifyChange(uri, null,
					!isSyncAdapter);
			uri = ContextTable.contentUri.buildUpon()
					.appendPath(String.valueOf(id)).build();
			break;
		case 7:
			id = db.insert("goals", "_id", values);
			getContext().getContentResolver().notifyChange(uri, null,
					!isSyncAdapter);
			uri = GoalTable.contentUri.buildUpon()
					.appendPath(String.valueOf(id)).build();
			break;
		case 9:
			id = db.insert("locations", "_id", values);
			getContext().getContentResolver().notifyChange(uri, null,
					!isSyncAdapter);
			uri = LocationTable.contentUri.buildUpon()
					.appendPath(String.valueOf(id)).build();
			break;
		case 11:
			id = db.insert("notebooks", "_id", values);
			getContext().getContentResolver().notifyChange(uri, null,
					!isSyncAdapter);
			uri = NotebookTable.contentUri.buildUpon()
					.appendPath(String.valueOf(id)).build();
			break;
		case 13:
			values.remove("localadded");
			id = db.insert("widgets", "_id", values);
			getContext().getContentResolver().notifyChange(uri, null, false);
			uri = WidgetsContract.contentUri.buildUpon()
					.appendPath(String.valueOf(id)).build();
			break;
		case 16:
			values.remove("localadded");
			id = db.insert("savedsearches", "_id", values);
			getContext().getContentResolver().notifyChange(uri, null, false);
			uri = SavedSearchTable.contentUri.buildUpon()
					.appendPath(String.valueOf(id)).build();
			break;
		case 17:
			values.remove("localadded");
			id = db.insert("collaborators", "_id", values);
			getContext().getContentResolver().notifyChange(uri, null, false);
			uri = CollaboratorsContract.contentUri.buildUpon()
					.appendPath(String.valueOf(id)).build();
			break;
		default:
			// Item URIs and the tags code cannot be inserted into and reach this branch.
			throw new UnsupportedOperationException("URI " + uri.toString()
					+ " not supported");
		}
		// Sent only after the row is written, and never for sync-adapter writes.
		if (!isSyncAdapter) {
			ProviderChangedBroadcaster.sendProviderChanged(getContext());
		}

		return uri;
	}

	/**
	 * Bulk delete shared by the flagged tables. For plain callers it reads _id and localadded of
	 * every row matching the selection and handles each row alone; for example, if 3 rows match, 2
	 * local-only and 1 synced, it deletes 2 and flags 1, returning 3.
	 */
	private int deleteFromTable(Uri uri, String where, String[] args,
			final String tableName) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean callerIsSyncAdapter = uri
				.getQueryParameter("caller_is_syncadapter") != null;

		int count;

		if (callerIsSyncAdapter) {
			count = db.delete(tableName, where, args);
		} else {
			// Column order here fixes the cursor indices: 0 is _id and 1 is localadded.
			Cursor c = db.query(tableName, new String[] {
					"_id",
					"localadded" }, where, args, null, null,
					null, null);

			count = 0;
			while (c.moveToNext()) {
				final long rowId = c.getLong(0);
				// Booleans are stored as 1 or 0, so a null or 0 localadded counts as synced and
				// the row is only flagged.
				final boolean localAdded = c.getInt(1) == 1;
				if (localAdded) {
					/*
					 * item has only been locally added, nothing on server yet
					 * so just delete the local row
					 */
					count = count
							+ db.delete(tableName, "_id=?",
									new String[] { String.valueOf(rowId) });
				} else {
					/*
					 * item is already on server, so only flag it as locally
					 * deleted
					 */
					ContentValues values = new ContentValues();
					values.put("localdeleted", true);
					count = count
							+ db.update(tableName, values, "_id=?",
									new String[] { String.valueOf(rowId) });
				}
			}
			// Closed only after the loop, since the deletes and updates run while it is still
			// open.
			c.close();
		}

		getContext().getContentResolver().notifyChange(uri, null,
				!callerIsSyncAdapter);

		return count;
	}

	private int deleteById(Uri uri, String where, String[] args,
			final String tableName) {
		// Relies on the matcher's # wildcard, so the id is a digit string.
		String id = uri.getPathSegments().get(1);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		boolean callerIsSyncAdapter = uri
				.getQueryParameter("caller_is_syncadapter") != null;
		if (callerIsSyncAdapter) {
			// The sync path ANDs the caller's selection with the id, e.g. "_id=42 AND (title=?)"
			// with args bound to the placeholders.
			String _where = TextUtils.isEmpty(where) ? "" : " AND ("
					+ where + ")";
			count = db.delete(tableName, "_id=" + id
					+ _where, args);
		} else {
			// On this path the caller's selection and args are ignored; only the _id from the path
			// picks the row, so the loop runs at most once.
			Cursor c = db.query(tableName,
					new String[] { "localadded" },
					"_id=?",
					new String[] { String.valueOf(id) }, null, null, null, null);
			count = 0;
			while (c.moveToNext()) {
				final boolean localAdded = c.getInt(0) == 1;
				if (localAdded) {
					/*
					 * item has only been locally added, nothing on server yet
					 * so just delete the local row
					 */
					count = count
							+ db.delete(tableName, "_id=?",
									new String[] { id });
				} else {
					/*
					 * item is already on server, so only flag it as locally
					 * deleted
					 */
					ContentValues values = new ContentValues();
					values.put("localdeleted", true);
					count = count
							+ db.update(tableName, values, "_id=?",
									new String[] { id });
				}
			}
			c.close();

		}
		getContext().getContentResolver().notifyChange(uri, null,
				!callerIsSyncAdapter);
		return count;
	}

	/**
	 * Acts on the children of one task, matched by the parent column holding the parent's serverid
	 * rather than its local _id; for example, for task _id 12 with serverid 900 it deletes or
	 * flags rows with parent "900". Sync-adapter calls touch nothing and return 0.
	 */
	private int deleteSubtasks(Uri uri) {
		boolean callerIsSyncAdapter = uri
				.getQueryParameter("caller_is_syncadapter") != null;
		int count = 0;
		if (!callerIsSyncAdapter) {
			String id = uri.getPathSegments().get(1);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			Cursor c = db.query("tasks", new String[] {
					"serverid",
					"localadded" }, "_id=?",
					new String[] { String.valueOf(id) }, null, null, null, null);
			// The parent's own localadded decides the fate of all its children: deleted outright
			// if the parent never reached the server, otherwise only flagged.
			while (c.moveToNext()) {
				final boolean localAdded = c.getInt(1) == 1;
				if (localAdded) {
					/*
					 * item has only been locally added, nothing on server yet
					 * so just delete the local rows
					 */
					count = count
							+ db.delete("tasks",
									"parent=?",
									new String[] { c.getLong(0) + "" });
				} else {
					/*
					 * item is already on server, so only flag the subtasks as
					 * locally deleted
					 */
					ContentValues values = new ContentValues();
					values.put("localdeleted", true);
					count = count
							+ db.update("tasks", values,
									"parent=?",
									new String[] { c.getLong(0) + "" });
				}
			}
			c.close();
		}

		return count;
	}

	@Override
	public int delete(Uri uri, String where, String[] args) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		switch (URI_MATCHER.match(uri)) {
		case 1:
			count = deleteFromTable(uri, where, args, "tasks");
			break;
		case 2:
			// Must run before deleteById, which may remove the parent row whose serverid the
			// subtask lookup needs; its count is not added to the result.
			deleteSubtasks(uri);
			count = deleteById(uri, where, args, "tasks");
			break;
		case 3:
			count = deleteFromTable(uri, where, args, "folders");
			break;
		case 4:
			count = deleteById(uri, where, args, "folders");
			break;
		case 5:
			count = deleteFromTable(uri, where, args, "contexts");
			break;
		case 6:
			count = deleteById(uri, where, args, "contexts");
			break;
		case 7:
			count = deleteFromTable(uri, where, args, "goals");
			break;
		case 8:
			count = deleteById(uri, where, args, "goals");
			break;
		case 9:
			count = deleteFromTable(uri, where, args, "locations");
			break;
		case 10:
			count = deleteById(uri, where, args, "locations");
			break;
		case 11:
			count = deleteFromTable(uri, where, args, "notebooks");
			break;
		case 12:
			count = deleteById(uri, where, args, "notebooks");
			break;
		case 13:
			// Widgets, saved searches and collaborators carry no sync flags here, so every caller
			// deletes them outright and no network sync is requested.
			count = db.delete("widgets", where, args);
			getContext().getContentResolver().notifyChange(uri, null, false);
			break;
		case 14:
			String id = uri.getPathSegments().get(1);
			// Same id-plus-selection form as the sync path of deleteById, e.g. "_id=7 AND (x=?)".
			count = db.delete("widgets", "_id=" + id
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					args);
			getContext().getContentResolver().notifyChange(uri, null, false);
			break;
		case 16:
			count = db.delete("savedsearches", where, args);
			getContext().getContentResolver().notifyChange(uri, null, false);
			break;

		case 17:
			count = db.delete("collaborators", where, args);
			getContext().getContentResolver().notifyChange(uri, null, false);
			break;

		default:
			throw new UnsupportedOperationException("URI " + uri.toString()
					+ " not supported");
		}

		// Read again here because the helpers above compute their own copy of the flag.
		boolean isSyncAdapter = uri.getQueryParameter("caller_is_syncadapter") != null;
		if (!isSyncAdapter) {
			ProviderChangedBroadcaster.sendProviderChanged(getContext());
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] args) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		final boolean isSyncAdapter = uri.getQueryParameter("caller_is_syncadapter") != null;

		// Stripped from every update, so deletion flags are set only through delete.
		values.remove("localdeleted");

		// Updates flagged as reassign_only or share_only leave the sync flags
		// untouched; any other update sets them according to the caller.
		if (uri.getQueryParameter("reassign_only") == null
				&& uri.getQueryParameter("share_only") == null) {
			if (isSyncAdapter) {
				// A sync-adapter write means the row now matches the server, so both pending flags
				// are cleared.
				values.put("localupdated", false);
				values.put("localadded", false);
			} else {
				// Plain callers mark the row as changed and may not rewrite its serverid, which
				// stays under sync-adapter control.
				values.put("localupdated", true);
				values.remove("serverid");
			}
		}
		switch (URI_MATCHER.match(uri)) {
		case 1:
			count = db.update("tasks", values, where, args);
			getContext().getContentResolver().notifyChange(uri, null,
					!isSyncAdapter);
			break;
		case 2:
			String id = uri.getPathSegments().get(1);
			// Updates the row whose id comes from the path, narrowed further by any caller
			// selection.
			count = db.update("tasks", values, "_id=" + id
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					args);
			getContext().getContentResolver().notifyChange(uri, null,
					!isSyncAdapter);
			break;
		case 3:
			count = db.update("folders", values, where, args);
			getContext().getContentResolver().notifyChange(uri, null,
					!isSyncAdapter);
			break;
		case 4:
			id = uri.getPathSegments().get(1);
			count = db.update("folders", values, "_id=" + id
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					args);
			getContext().getContentResolver().notifyChange(uri, null,
					!isSyncAdapter);
			break;
		case 5:
			count = db.update("contexts", values, where, args);
			getContext().getContentResolver().notifyChange(uri, null,
					!isSyncAdapter);
			break;
		case 6:
			id = uri.getPathSegments().get(1);
			count = db.update("contexts", values, "_id=" + id
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					args);
			getContext().getContentResolver().notifyChange(uri, null,
					!isSyncAdapter);
			break;
		case 7:
			count = db.update("goals", values, where, args);
			getContext().getContentResolver().notifyChange(uri, null,
					!isSyncAdapter);
			break;
		case 8:
			id = uri.getPathSegments().get(1);
			count = db.update("goals", values, "_id=" + id
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					args);
			getContext().getContentResolver().notifyChange(uri, null,
					!isSyncAdapter);
			break;
		case 9:
			count = db.update("locations", values, where, args);
			getContext().getContentResolver().notifyChange(uri, null,
					!isSyncAdapter);
			break;
		case 10:
			id = uri.getPathSegments().get(1);
			count = db.update("locations", values, "_id="
					+ id
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					args);
			getContext().getContentResolver().notifyChange(uri, null,
					!isSyncAdapter);
			break;
		case 11:
			count = db.update("notebooks", values, where, args);
			getContext().getContentResolver().notifyChange(uri, null,
					!isSyncAdapter);
			break;
		case 12:
			id = uri.getPathSegments().get(1);
			count = db.update("notebooks", values, "_id=" + id
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					args);
			getContext().getContentResolver().notifyChange(uri, null,
					!isSyncAdapter);
			break;
		case 13:
			// localupdated was added before the switch, so it is removed again for widgets.
			values.remove("localupdated");
			count = db.update("widgets", values, where, args);
			getContext().getContentResolver().notifyChange(uri, null, false);
			break;
		case 14:
			values.remove("localupdated");
			id = uri.getPathSegments().get(1);
			count = db.update("widgets", values, "_id=" + id
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					args);
			getContext().getContentResolver().notifyChange(uri, null, false);
			break;
		default:
			// Codes 15 to 17, including saved searches and collaborators, cannot be updated and
			// reach this branch.
			throw new UnsupportedOperationException("URI " + uri.toString()
					+ " not supported");
		}
		if (!isSyncAdapter) {
			ProviderChangedBroadcaster.sendProviderChanged(getContext());
		}
		return count;
	}

	/**
	 * Only accounts of type "com.caltavex.mytoodle" count, matched by exact name.
	 */
	private boolean isAccountPresent(String account, Account[] accounts) {
		boolean accExists = false;
		for (Account a : accounts) {
			if (a.type.equals("com.caltavex.mytoodle")
					&& a.name.equals(account)) {
				accExists = true;
				break;
			}
		}
		return accExists;
	}

	@Override
	public void onAccountsUpdated(Account[] accounts) {
		// Every account name recorded in the database is checked against the current account list;
		// those missing are collected first and purged afterwards in one pass.
		List<String> accountNamesInDb = dbHelper.listAccounts();
		List<String> accountsToDelete = new ArrayList<String>();
		for (String account : accountNamesInDb) {
			if (!isAccountPresent(account, accounts)) {
				accountsToDelete.add(account);
			}
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// All purges share one transaction; setTransactionSuccessful is reached only after the
		// loop, so a failure on any statement rolls back every account's deletes.
		db.beginTransaction();
		try {
			for (String account : accountsToDelete) {
				Log.d(ToodledoContentProvider.class.getSimpleName(),
						"clearing database for account:" + account);
				db.execSQL("DELETE from tasks where account=?",
						new String[] { account });
				db.execSQL("DELETE from contexts where account=?",
						new String[] { account });
				db.execSQL("DELETE from locations where account=?",
						new String[] { account });
				db.execSQL("DELETE from folders where account=?",
						new String[] { account });
				db.execSQL("DELETE from goals where account=?",
						new String[] { account });
				db.execSQL("DELETE from notebooks where account=?",
						new String[] { account });
				// Saved searches are cleared entirely, with no account filter, whenever at least
				// one account is purged; widgets and collaborators are left untouched.
				db.execSQL("DELETE from savedsearches");

			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
