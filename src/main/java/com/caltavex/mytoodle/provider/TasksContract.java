/*
 * Defines the tasks content URI and its column names, and builds a map from each column name to
 * itself. The ColumnHelper constants are the one place the names are spelled out: the static block
 * reads them, so a name is in the map only if it is also put there. ContextSyncer and FolderSyncer
 * use the CONTEXT and FOLDER constants when they rewrite task rows after a new context or folder
 * gets its server id. The URI hangs off the provider's root URI, so it follows any change there.
 */
package com.caltavex.mytoodle.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

public class TasksContract {

	/**
	 * Built once at class load from the provider's root URI with the path segment tasks appended;
	 * the syncers send task updates here without the sync adapter parameter.
	 */
	public static final Uri contentUri = ToodledoContentProvider.CONTENT_URI
			.buildUpon().appendPath("tasks").build();

	/**
	 * Public and mutable, filled only by the static block below; since every key maps to itself, a
	 * lookup returns the same column name, and get returns null for a name left out.
	 */
	public static final HashMap<String, String> columnMap = new HashMap<String, String>();

	static {
		// _ID is inherited from BaseColumns as _id; it is put like any other name, and the order
		// of puts does not matter in a HashMap.
		columnMap.put(ColumnHelper._ID, ColumnHelper._ID);
		columnMap.put(ColumnHelper.SERVERID, ColumnHelper.SERVERID);
		columnMap.put(ColumnHelper.TITLE, ColumnHelper.TITLE);
		columnMap.put(ColumnHelper.TAG, ColumnHelper.TAG);
		columnMap.put(ColumnHelper.FOLDER, ColumnHelper.FOLDER);
		columnMap.put(ColumnHelper.CONTEXT, ColumnHelper.CONTEXT);
		columnMap.put(ColumnHelper.CONTEXT_NAME, ColumnHelper.CONTEXT_NAME);
		columnMap.put(ColumnHelper.GOAL, ColumnHelper.GOAL);
		columnMap.put(ColumnHelper.GOAL_NAME, ColumnHelper.GOAL_NAME);
		columnMap.put(ColumnHelper.LOCATION, ColumnHelper.LOCATION);
		columnMap.put(ColumnHelper.LOCATION_NAME, ColumnHelper.LOCATION_NAME);
		columnMap.put(ColumnHelper.PARENT, ColumnHelper.PARENT);
		columnMap.put(ColumnHelper.CHILDREN, ColumnHelper.CHILDREN);
		columnMap.put(ColumnHelper.SEQUENCE, ColumnHelper.SEQUENCE);
		columnMap.put(ColumnHelper.DUEDATE, ColumnHelper.DUEDATE);
		columnMap.put(ColumnHelper.DUEDATEMOD, ColumnHelper.DUEDATEMOD);
		columnMap.put(ColumnHelper.STARTDATE, ColumnHelper.STARTDATE);
		columnMap.put(ColumnHelper.DUETIME, ColumnHelper.DUETIME);
		columnMap.put(ColumnHelper.STARTTIME, ColumnHelper.STARTTIME);
		columnMap.put(ColumnHelper.REMIND, ColumnHelper.REMIND);
		columnMap.put(ColumnHelper.REPEAT, ColumnHelper.REPEAT);
		columnMap.put(ColumnHelper.REPEATFROM, ColumnHelper.REPEATFROM);
		columnMap.put(ColumnHelper.STATUS, ColumnHelper.STATUS);
		columnMap.put(ColumnHelper.LENGTH, ColumnHelper.LENGTH);
		columnMap.put(ColumnHelper.PRIORITY, ColumnHelper.PRIORITY);
		columnMap.put(ColumnHelper.STAR, ColumnHelper.STAR);
		columnMap.put(ColumnHelper.MODIFIED, ColumnHelper.MODIFIED);
		columnMap.put(ColumnHelper.COMPLETED, ColumnHelper.COMPLETED);
		columnMap.put(ColumnHelper.ADDED, ColumnHelper.ADDED);
		columnMap.put(ColumnHelper.TIMER, ColumnHelper.TIMER);
		columnMap.put(ColumnHelper.TIMERON, ColumnHelper.TIMERON);
		columnMap.put(ColumnHelper.NOTE, ColumnHelper.NOTE);
		columnMap.put(ColumnHelper.META, ColumnHelper.META);
		columnMap.put(ColumnHelper.ADDEDBY, ColumnHelper.ADDEDBY);
		columnMap.put(ColumnHelper.SHARED, ColumnHelper.SHARED);
		columnMap.put(ColumnHelper.SHAREDOWNER, ColumnHelper.SHAREDOWNER);
		columnMap.put(ColumnHelper.SHAREDWITH, ColumnHelper.SHAREDWITH);
		columnMap.put(ColumnHelper.VIA, ColumnHelper.VIA);
		// A new column needs both a constant in ColumnHelper and a put here; a constant without a
		// put is missing from the map.
		columnMap.put(ColumnHelper.HAS_ATTACHMENT,
				ColumnHelper.HAS_ATTACHMENT);
		columnMap.put(ColumnHelper.LOCAL_REASSIGN_TO,
				ColumnHelper.LOCAL_REASSIGN_TO);
		columnMap.put(ColumnHelper.LOCAL_SHARED, ColumnHelper.LOCAL_SHARED);
		columnMap.put(ColumnHelper.LOCAL_SHARED_WITH,
				ColumnHelper.LOCAL_SHARED_WITH);
		columnMap.put(ColumnHelper.LOCAL_SHARED_REMOVEME,
				ColumnHelper.LOCAL_SHARED_REMOVEME);
		columnMap.put(ColumnHelper.ACCOUNT, ColumnHelper.ACCOUNT);
		columnMap.put(ColumnHelper.LOCALUPDATED, ColumnHelper.LOCALUPDATED);
		columnMap.put(ColumnHelper.LOCALDELETED, ColumnHelper.LOCALDELETED);
		columnMap.put(ColumnHelper.LOCALADDED, ColumnHelper.LOCALADDED);
		columnMap.put(ColumnHelper.IMPORTANCE, ColumnHelper.IMPORTANCE);
		columnMap.put(ColumnHelper.FOLDER_ORD, ColumnHelper.FOLDER_ORD);
		columnMap.put(ColumnHelper.TIMER_TOTAL, ColumnHelper.TIMER_TOTAL);
		// After this put the map holds 51 keys: every ColumnHelper constant plus _ID.
		columnMap.put(ColumnHelper.SUBTASK_COUNT, ColumnHelper.SUBTASK_COUNT);				
	}

	/**
	 * Implements BaseColumns to inherit _ID and _COUNT; _COUNT is not put in the map.
	 */
	public static class ColumnHelper implements BaseColumns {
		/**
		 * The string values must stay distinct: they are the map's keys, so two constants with the
		 * same string would collapse into one entry.
		 */
		public static final String SERVERID = "serverid";
		public static final String TITLE = "title";
		public static final String TAG = "tag";
		/**
		 * FOLDER and CONTEXT hold ids. FolderSyncer and ContextSyncer rewrite them from a folder's
		 * or context's old id to the id the server returns, matching with FOLDER=? and CONTEXT=?.
		 */
		public static final String FOLDER = "folder";
		public static final String CONTEXT = "context";
		public static final String CONTEXT_NAME = "context_name";
		public static final String GOAL = "goal";
		public static final String GOAL_NAME = "goal_name";
		public static final String LOCATION = "location";
		public static final String LOCATION_NAME = "location_name";
		public static final String PARENT = "parent";
		public static final String CHILDREN = "children";
		public static final String SEQUENCE = "sequence";
		public static final String DUEDATE = "duedate";
		public static final String DUEDATEMOD = "duedatemod";
		public static final String STARTDATE = "startdate";
		public static final String DUETIME = "duetime";
		public static final String STARTTIME = "starttime";
		public static final String REMIND = "remind";
		public static final String REPEAT = "repeat";
		public static final String REPEATFROM = "repeatfrom";
		public static final String STATUS = "status";
		public static final String LENGTH = "length";
		public static final String PRIORITY = "priority";
		public static final String STAR = "star";
		public static final String MODIFIED = "modified";
		public static final String COMPLETED = "completed";
		public static final String ADDED = "added";
		public static final String TIMER = "timer";
		public static final String TIMERON = "timeron";
		public static final String NOTE = "note";
		public static final String META = "meta";
		public static final String ADDEDBY = "addedby";
		public static final String SHARED = "shared";
		public static final String SHAREDOWNER = "sharedowner";
		public static final String SHAREDWITH = "sharedwith";
		public static final String VIA = "via";
		public static final String HAS_ATTACHMENT = "has_attachment";
		public static final String LOCAL_REASSIGN_TO = "local_reassign_to";
		public static final String LOCAL_SHARED = "local_shared";
		public static final String LOCAL_SHARED_WITH = "local_shared_with";
		public static final String LOCAL_SHARED_REMOVEME = "local_shared_removeme";
		public static final String ACCOUNT = "account";
		/**
		 * These three names match the literals localupdated, localdeleted and localadded in the
		 * syncers' selections on their own tables, which do not read these constants.
		 */
		public static final String LOCALUPDATED = "localupdated";
		public static final String LOCALDELETED = "localdeleted";
		public static final String LOCALADDED = "localadded";
		public static final String IMPORTANCE = "importance";
		public static final String FOLDER_ORD = "folder_ord";
		public static final String TIMER_TOTAL = "timer_total";
		public static final String SUBTASK_COUNT = "subtask_count";

		// Returns the column name as given; the flag is not used
		public static final String mapColumn(String column, boolean qualified) {
			// The bare name comes back whatever the flag is: mapColumn("title", true) returns
			// "title", with no table prefix.
			return column;
		}

	}

}
