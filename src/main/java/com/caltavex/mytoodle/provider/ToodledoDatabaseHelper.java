/*
 * Builds and migrates the app's SQLite database on Android. onCreate replays every migration from
 * version 0. onUpgrade uses a fall-through switch, so each step after the stored version runs in
 * order up to dbversion. The steps create tables keyed by serverid (tasks, folders, contexts,
 * goals, locations, notebooks, saved searches, collaborators) and a widgets table. They also drop
 * and rebuild the tasksv and tasks_indented views, which compute importance, timer totals, joined
 * names and columns inherited from a parent task. Some steps clear sync markers through the stored
 * Context, and two public helpers list account names and set LIKE case sensitivity.
 */
package com.caltavex.mytoodle.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.caltavex.mytoodle.StatePreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The primary access to the sqlite database.
 */
public class ToodledoDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Schema version handed to SQLiteOpenHelper. It matches the migration steps in onUpgrade:
	 * cases 0 to 28 make 29 steps. A database already at this version gets no onUpgrade call, and
	 * one below it runs from its own case onward.
	 */
	private static final int dbversion = 29;
	/**
	 * Held only so resetSyncState can reach AccountManager and the state preferences while a
	 * migration is running.
	 */
	private Context context;

	/**
	 * Initialize the database helper
	 * 
	 * @param context
	 */
	public ToodledoDatabaseHelper(final Context context) {
		// Opens or creates the file mytoodle.db with the default cursor factory; SQLiteOpenHelper
		// decides between onCreate and onUpgrade by comparing the stored version with dbversion.
		super(context, "mytoodle.db", null, dbversion);
		this.context = context;
	}

	// Tables
	private void createCoreSchema(SQLiteDatabase db) {
		// Every column except meta is NOT NULL, so an insert into tasks must supply all of them.
		// The folders, contexts, goals and locations tables below carry no NOT NULL constraints,
		// so any of their columns may hold null.
		db.execSQL("CREATE TABLE tasks ( "
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "serverid INTEGER NOT NULL, "
				+ "title TEXT NOT NULL, "
				+ "tag TEXT NOT NULL, "
				+ "folder INTEGER NOT NULL, "
				+ "context INTEGER NOT NULL, "
				+ "goal INTEGER NOT NULL, "
				+ "location INTEGER NOT NULL, "
				+ "parent INTEGER NOT NULL, "
				+ "children INTEGER NOT NULL, "
				+ "sequence INTEGER NOT NULL, "
				+ "duedate INTEGER NOT NULL, "
				+ "duedatemod INTEGER NOT NULL, "
				+ "startdate INTEGER NOT NULL, "
				+ "duetime INTEGER NOT NULL, "
				+ "starttime INTEGER NOT NULL, "
				+ "remind INTEGER NOT NULL, "
				+ "repeat INTEGER NOT NULL, "
				+ "repeatfrom INTEGER NOT NULL, "
				+ "status INTEGER NOT NULL, "
				+ "length INTEGER NOT NULL, "
				+ "priority INTEGER NOT NULL, "
				+ "star INTEGER NOT NULL, "
				+ "modified INTEGER NOT NULL, "
				+ "completed INTEGER NOT NULL, "
				+ "added INTEGER NOT NULL, "
				+ "timer INTEGER NOT NULL, "
				+ "timeron TEXT NOT NULL, "
				+ "meta TEXT, "
				+ "note TEXT NOT NULL, "
				+ "account TEXT NOT NULL, "
				+ "localupdated INTEGER NOT NULL, " + "localdeleted INTEGER NOT NULL)");

		db.execSQL("CREATE TABLE folders ( "
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "serverid INTEGER, " + "name TEXT," + "private INTEGER,"
				+ "achived INTEGER," + "ord INTEGER," + "account TEXT, "
				+ "localupdated INTEGER, " + "localdeleted INTEGER)");
		db.execSQL("CREATE TABLE contexts ( "
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "serverid INTEGER, " + "name TEXT," + "account TEXT, "
				+ "localupdated INTEGER, " + "localdeleted INTEGER)");
		db.execSQL("CREATE TABLE goals ( "
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "serverid INTEGER, " + "name TEXT," + "level INTEGER,"
				+ "contributes INTEGER," + "archived INTEGER,"
				+ "account TEXT, " + "localupdated INTEGER, "
				+ "localdeleted INTEGER)");
		db.execSQL("CREATE TABLE locations ( "
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "serverid INTEGER, " + "name TEXT," + "description TEXT,"
				+ "lat REAL," + "lon REAL," + "account TEXT, "
				+ "localupdated INTEGER, " + "localdeleted INTEGER)");

		// Views
		String todo_importance;
		// Completed tasks score 0; open tasks score 2 plus priority plus star plus a due-date
		// bonus. Example: priority 2, star 1, due in 3 days (259200 s) fails the 1166400 and
		// 561600 tests but passes 129600, giving bonus 2 and total 2+2+1+2 = 7. With no due date
		// the total is 2+priority+star.
		todo_importance = "case when completed!=0 then 0 else 2+priority+star+";
		todo_importance += "case when duedate=0 then 0 "; // no duedate
		todo_importance += "when duedate-strftime('%s', 'now')>1166400 then 0 "; // > 13.5 days
		todo_importance += "when duedate-strftime('%s', 'now')>561600 then 1 "; // > 6.5days
		todo_importance += "when duedate-strftime('%s', 'now')>129600 then 2 "; // > 36hours
		todo_importance += "when duedate-strftime('%s', 'now')>43200 then 3 "; // > 12 hours
		todo_importance += "when duedate-strftime('%s', 'now')>0  then 5 "; // > 0 hours
		// A task due exactly now has a difference of 0, which fails the >0 test and lands here
		// with bonus 6, the same as any overdue task.
		todo_importance += "when duedate-strftime('%s', 'now')<=0 then 6 ";
		todo_importance += "end end";

		// SELECT * keeps every tasks column, so readers of tasksv see the table columns plus
		// importance.
		String tasksv = "CREATE VIEW tasksv as SELECT *, "
				+ todo_importance
				+ " as importance from tasks";

		db.execSQL(tasksv);
		


		// The join condition parent.serverid!=0 means a top-level task (parent 0) matches no row,
		// leaving parent columns null, so simportance falls back to the task's own importance. A
		// subtask takes its parent's importance instead, so sorting by simportance keeps it beside
		// its parent.
		String tasks_indented = "CREATE VIEW tasks_indented"
				+ " as select task.*, "
				+ "case when parent.serverid is null then task.importance else parent.importance end as simportance"
				+ " from tasksv task left outer join tasksv parent on"
				+ " parent.serverid = task.parent and parent.serverid!=0";

		db.execSQL(tasks_indented);
	}

	/**
	 * Rebuilds both views: tasks_indented gains sduedate with the same parent fallback as
	 * simportance, and tasksv gets a wider window before the top overdue bonus.
	 */
	private void recreateTaskViews(SQLiteDatabase db) {
		// Add sduedate to indented task view
		db.execSQL("DROP VIEW tasks_indented");
		db.execSQL("CREATE VIEW tasks_indented as select task.*, " +
						"case when parent.serverid is null then task.importance else parent.importance end as simportance, " +
						"case when parent.serverid is null then task.duedate else parent.duedate end as sduedate" +
						" from tasksv task left outer join tasksv parent on parent.serverid = task.parent and parent.serverid!=0");

		// fix tasksv duedate importance computation
		db.execSQL("DROP VIEW tasksv");
		String todo_importance;
		todo_importance = "case when completed!=0 then 0 else 2+priority+star+";
		todo_importance += "case when duedate=0 then 0 "; // no duedate
		todo_importance += "when duedate-strftime('%s', 'now')>1166400 then 0 "; // > 13.5 days
		todo_importance += "when duedate-strftime('%s', 'now')>561600 then 1 "; // > 6.5days
		todo_importance += "when duedate-strftime('%s', 'now')>129600 then 2 "; // > 36hours
		todo_importance += "when duedate-strftime('%s', 'now')>43200 then 3 "; // > 12 hours
		// A task now keeps bonus 5 until 12 hours past due. Example: due 6 hours ago gives -21600,
		// which is greater than -43200, so 5 rather than the 6 the core schema would give.
		todo_importance += "when duedate-strftime('%s', 'now')>-43200 then 5 "; // > -12 hours
		todo_importance += "when duedate-strftime('%s', 'now')<=-43200 then 6 ";
		todo_importance += "end end";

		String tasksv = "CREATE VIEW tasksv as SELECT *, "
				+ todo_importance
				+ " as importance from tasks";

		db.execSQL(tasksv);
	}

	private void createNotebooksTable(SQLiteDatabase db) {
		// Notebooks carry the same serverid, account and localupdated/localdeleted columns as
		// tasks, all NOT NULL except private.
		db.execSQL("CREATE TABLE notebooks ( " + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "serverid INTEGER NOT NULL, " + "title TEXT NOT NULL, "
				+ "folder INTEGER NOT NULL, " + "modified INTEGER NOT NULL, "
				+ "added INTEGER NOT NULL, " + "private INTEGER, "
				+ "text TEXT NOT NULL, " + "account TEXT NOT NULL, "
				+ "localupdated INTEGER NOT NULL, "
				+ "localdeleted INTEGER NOT NULL)");
	}

	private void createWidgetsTable(SQLiteDatabase db) {
		// Widget settings are keyed by widget_id and have no serverid or account columns, so they
		// stay on the device.
		db.execSQL("CREATE TABLE widgets ( "
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "widget_id INTEGER NOT NULL, " + "context INTEGER NOT NULL, "
				+ "first_order_by TEXT NOT NULL, "
				+ "show_recently_completed INTEGER NOT NULL, "
				+ "show_future INTEGER NOT NULL, "
				+ "show_negative_priority INTEGER NOT NULL, "
				+ "show_deferred INTEGER NOT NULL)");
	}

	/**
	 * Builds one inherited column for tasks_indented. Example: "folder_ord" yields "case when
	 * parent.serverid is null then task.folder_ord else parent.folder_ord end as sfolder_ord". The
	 * parent alias must be the left-joined tasksv row, as in each view below.
	 */
	private String indentedColumnSql(String column) {
		return "case when parent.serverid is null then task." + column
				+ " else parent." + column + " end as s" + column;
	}

	/**
	 * Adds folder_ord and context_name to tasksv through left joins on serverid. A task whose
	 * folder or context has no matching row still appears, with null in those columns.
	 */
	private void recreateTaskViewsWithFolders(SQLiteDatabase db) {
		// add folder order and context name to tasksv
		db.execSQL("DROP VIEW tasksv");

		String todo_importance;
		todo_importance = "case when completed!=0 then 0 else 2+priority+star+";
		todo_importance += "case when duedate=0 then 0 "; // no duedate
		todo_importance += "when duedate-strftime('%s', 'now')>1166400 then 0 "; // > 13.5 days
		todo_importance += "when duedate-strftime('%s', 'now')>561600 then 1 "; // > 6.5days
		todo_importance += "when duedate-strftime('%s', 'now')>129600 then 2 "; // > 36hours
		todo_importance += "when duedate-strftime('%s', 'now')>43200 then 3 "; // > 12 hours
		todo_importance += "when duedate-strftime('%s', 'now')>-43200 then 5 "; // > -12 hours
		todo_importance += "when duedate-strftime('%s', 'now')<=-43200 then 6 ";
		todo_importance += "end end";

		String tasksv = "CREATE VIEW tasksv as SELECT *, "
				+ todo_importance
				+ " as importance,folders.ord as folder_ord, contexts.name as context_name "
				+ "from tasks left outer join folders on tasks.folder = folders.serverid left outer join contexts on tasks.context = contexts.serverid";

		db.execSQL(tasksv);

		// tasks_indented reads from tasksv, so it is rebuilt after tasksv to expose the new
		// columns as sfolder_ord and scontext_name, along with sstatus and spriority.
		db.execSQL("DROP VIEW tasks_indented");

		String indented = "CREATE VIEW tasks_indented as select task.*, "
				+ indentedColumnSql("importance") + "," + indentedColumnSql("duedate") + ","
				+ indentedColumnSql("folder_ord") + "," + indentedColumnSql("context_name") + ","
				+ indentedColumnSql("status") + "," + indentedColumnSql("priority")
				+ " from tasksv task left outer join tasksv parent on parent.serverid = task.parent and parent.serverid!=0 ";
		db.execSQL(indented);
	}

	private void addWidgetViewBy(SQLiteDatabase db) {
		// Existing widgets default to the context view.
		db.execSQL("alter table widgets add column view_by");
		// Rows get null in the new untyped column until this update sets every existing widget to
		// 'Context'.
		db.execSQL("update widgets set view_by='Context'");
	}

	/**
	 * Same column list as the previous tasks_indented plus sstartdate.
	 */
	private void recreateIndentedViewsWithStartDate(SQLiteDatabase db) {
		db.execSQL("DROP VIEW tasks_indented");
		String indented = "CREATE VIEW tasks_indented as select task.*, "
				+ indentedColumnSql("importance") + "," + indentedColumnSql("duedate") + ","
				+ indentedColumnSql("folder_ord") + "," + indentedColumnSql("context_name") + ","
				+ indentedColumnSql("status") + "," + indentedColumnSql("priority") + ","
				+ indentedColumnSql("startdate") 
				+ " from tasksv task left outer join tasksv parent on parent.serverid = task.parent and parent.serverid!=0 ";
		db.execSQL(indented);		
	}


	/**
	 * Adds sadded, scompleted and smodified. This runs at case 7 and again from
	 * addLocalAddedColumns at case 8, so an upgrade through both builds the same view twice.
	 */
	private void recreateIndentedViewsWithAdded(SQLiteDatabase db) {
		db.execSQL("DROP VIEW tasks_indented");
		String indented = "CREATE VIEW tasks_indented as select task.*, "
				+ indentedColumnSql("importance") + "," + indentedColumnSql("duedate") + ","
				+ indentedColumnSql("folder_ord") + "," + indentedColumnSql("context_name") + ","
				+ indentedColumnSql("status") + "," + indentedColumnSql("priority") + ","
				+ indentedColumnSql("added") + "," 
				+ indentedColumnSql("completed") + "," 
				+ indentedColumnSql("modified") + ","
				+ indentedColumnSql("startdate") 
				+ " from tasksv task left outer join tasksv parent on parent.serverid = task.parent and parent.serverid!=0 ";
		db.execSQL(indented);		
	}

	private void addLocalAddedColumns(SQLiteDatabase db) {
		// SQLite requires a non-null default when adding a NOT NULL column, so every existing row
		// starts with localadded 0. All six synced tables get the column, notebooks included.
		db.execSQL("ALTER TABLE tasks ADD COLUMN localadded INTEGER NOT NULL DEFAULT 0");
		db.execSQL("ALTER TABLE folders ADD COLUMN localadded INTEGER NOT NULL DEFAULT 0");
		db.execSQL("ALTER TABLE contexts ADD COLUMN localadded INTEGER NOT NULL DEFAULT 0");
		db.execSQL("ALTER TABLE goals ADD COLUMN localadded INTEGER NOT NULL DEFAULT 0");
		db.execSQL("ALTER TABLE locations ADD COLUMN localadded INTEGER NOT NULL DEFAULT 0");
		db.execSQL("ALTER TABLE notebooks ADD COLUMN localadded INTEGER NOT NULL DEFAULT 0");

		// Rebuilds tasks_indented with the same definition as the case-7 step, right after the
		// tasks columns changed.
		recreateIndentedViewsWithAdded(db);
	}

	private void addWidgetMetaColumns(SQLiteDatabase db) {
		// Existing widgets get 'Auto' in meta1 and 'None' in the other two.
		db.execSQL("ALTER TABLE widgets ADD COLUMN meta1 TEXT NOT NULL DEFAULT 'Auto'");
		db.execSQL("ALTER TABLE widgets ADD COLUMN meta2 TEXT NOT NULL DEFAULT 'None'");
		db.execSQL("ALTER TABLE widgets ADD COLUMN meta3 TEXT NOT NULL DEFAULT 'None'");		
	}

	/**
	 * The 'localtime' modifier makes strftime return local wall-clock time counted as seconds, so
	 * duedate is compared against local time instead of UTC. The folder and context joins are kept
	 * unchanged.
	 */
	private void recreateTaskViewLocalTime(SQLiteDatabase db) {
		db.execSQL("DROP VIEW tasksv");
		String tasksv = "CREATE VIEW tasksv as SELECT *, "
				+ "case when completed!=0 then 0 else 2+priority+star+" 
				+ "case when duedate=0 then 0 "
				+ "when duedate-strftime('%s', 'now', 'localtime')>1166400 then 0 "
				+ "when duedate-strftime('%s', 'now', 'localtime')>561600 then 1 "
				+ "when duedate-strftime('%s', 'now', 'localtime')>129600 then 2 "
				+ "when duedate-strftime('%s', 'now', 'localtime')>43200 then 3 "
				+ "when duedate-strftime('%s', 'now', 'localtime')>-43200 then 5 "
				+ "when duedate-strftime('%s', 'now', 'localtime')<=-43200 then 6 "
				+ "end end" 
				+ " as importance,folders.ord as folder_ord, contexts.name as context_name "
				+ "from tasks left outer join folders on tasks.folder = folders.serverid left outer join contexts on tasks.context = contexts.serverid";

		db.execSQL(tasksv);
	}
	
	/**
	 * Extends the inherited columns with sstar, sfolder, scontext, sgoal, slocation and stag, so a
	 * subtask can be grouped or filtered by its parent's values.
	 */
	private void recreateIndentedViewsWithStar(SQLiteDatabase db) {
		db.execSQL("DROP VIEW tasks_indented");
		String indented = "CREATE VIEW tasks_indented as select task.*, "
				+ indentedColumnSql("star") + "," 				
				+ indentedColumnSql("importance") + "," 
				+ indentedColumnSql("duedate") + ","
				+ indentedColumnSql("folder_ord") + "," 
				+ indentedColumnSql("folder") + ","
				+ indentedColumnSql("context_name") + ","
				+ indentedColumnSql("context") + ","
				+ indentedColumnSql("goal") + ","
				+ indentedColumnSql("location") + ","
				+ indentedColumnSql("tag") + ","
				+ indentedColumnSql("status") + "," 
				+ indentedColumnSql("priority") + ","
				+ indentedColumnSql("added") + "," 
				+ indentedColumnSql("completed") + "," 
				+ indentedColumnSql("modified") + ","
				+ indentedColumnSql("startdate") 
				+ " from tasksv task left outer join tasksv parent on parent.serverid = task.parent and parent.serverid!=0 ";
		db.execSQL(indented);		
	}
	
	/**
	 * Adds sduedatemod beside sduedate; the rest matches the star version.
	 */
	private void recreateIndentedViewsWithDuedateMod(SQLiteDatabase db) {
		db.execSQL("DROP VIEW tasks_indented");
		String indented = "CREATE VIEW tasks_indented as select task.*, "
				+ indentedColumnSql("star") + "," 				
				+ indentedColumnSql("importance") + "," 
				+ indentedColumnSql("duedate") + ","
				+ indentedColumnSql("duedatemod") + ","
				+ indentedColumnSql("folder_ord") + "," 
				+ indentedColumnSql("folder") + ","
				+ indentedColumnSql("context_name") + ","
				+ indentedColumnSql("context") + ","
				+ indentedColumnSql("goal") + ","
				+ indentedColumnSql("location") + ","
				+ indentedColumnSql("tag") + ","
				+ indentedColumnSql("status") + "," 
				+ indentedColumnSql("priority") + ","
				+ indentedColumnSql("added") + "," 
				+ indentedColumnSql("completed") + "," 
				+ indentedColumnSql("modified") + ","
				+ indentedColumnSql("startdate") 
				+ " from tasksv task left outer join tasksv parent on parent.serverid = task.parent and parent.serverid!=0 ";
		db.execSQL(indented);		
	}
	
	private void addWidgetStyleColumn(SQLiteDatabase db) {
		// Existing widgets receive style 1 through the column default.
		db.execSQL("ALTER TABLE widgets ADD COLUMN style INTEGER NOT NULL DEFAULT 1");
	}

	private void addWidgetButtonColumns(SQLiteDatabase db) {
		// Existing widgets get the add button shown (1) and the settings button hidden (0).
		db.execSQL("ALTER TABLE widgets ADD COLUMN show_add_button INTEGER NOT NULL DEFAULT 1");
		db.execSQL("ALTER TABLE widgets ADD COLUMN show_settings_button INTEGER NOT NULL DEFAULT 0");
	}
	
	/**
	 * Adds stitle, letting subtasks sort by their parent's title.
	 */
	private void recreateIndentedViewsWithTitle(SQLiteDatabase db) {
		db.execSQL("DROP VIEW tasks_indented");
		String indented = "CREATE VIEW tasks_indented as select task.*, "
				+ indentedColumnSql("star") + "," 
				+ indentedColumnSql("title") + "," 
				+ indentedColumnSql("importance") + "," 
				+ indentedColumnSql("duedate") + ","
				+ indentedColumnSql("duedatemod") + ","
				+ indentedColumnSql("folder_ord") + "," 
				+ indentedColumnSql("folder") + ","
				+ indentedColumnSql("context_name") + ","
				+ indentedColumnSql("context") + ","
				+ indentedColumnSql("goal") + ","
				+ indentedColumnSql("location") + ","
				+ indentedColumnSql("tag") + ","
				+ indentedColumnSql("status") + "," 
				+ indentedColumnSql("priority") + ","
				+ indentedColumnSql("added") + "," 
				+ indentedColumnSql("completed") + "," 
				+ indentedColumnSql("modified") + ","
				+ indentedColumnSql("startdate") 
				+ " from tasksv task left outer join tasksv parent on parent.serverid = task.parent and parent.serverid!=0 ";
		db.execSQL(indented);		
	}
	
	
	/**
	 * Adds location_name through a left join on locations.serverid; tasks without a matching
	 * location get null.
	 */
	private void recreateTaskViewWithLocation(SQLiteDatabase db) {
		db.execSQL("DROP VIEW tasksv");
		String tasksv = "CREATE VIEW tasksv as SELECT *, "
				+ "case when completed!=0 then 0 else 2+priority+star+" 
				+ "case when duedate=0 then 0 "
				+ "when duedate-strftime('%s', 'now', 'localtime')>1166400 then 0 "
				+ "when duedate-strftime('%s', 'now', 'localtime')>561600 then 1 "
				+ "when duedate-strftime('%s', 'now', 'localtime')>129600 then 2 "
				+ "when duedate-strftime('%s', 'now', 'localtime')>43200 then 3 "
				+ "when duedate-strftime('%s', 'now', 'localtime')>-43200 then 5 "
				+ "when duedate-strftime('%s', 'now', 'localtime')<=-43200 then 6 "
				+ "end end" 
				+ " as importance,folders.ord as folder_ord, "
				+ "contexts.name as context_name, "
				+ "locations.name as location_name "
				+ "from tasks left outer join folders on tasks.folder = folders.serverid "
				+ "left outer join contexts on tasks.context = contexts.serverid "
				+ "left outer join locations on tasks.location = locations.serverid";
				
		db.execSQL(tasksv);
	}
	

	/**
	 * Exposes the new location_name as slocation_name.
	 */
	private void recreateIndentedViewsWithLocationName(SQLiteDatabase db) {
		db.execSQL("DROP VIEW tasks_indented");
		String indented = "CREATE VIEW tasks_indented as select task.*, "
				+ indentedColumnSql("star") + "," 
				+ indentedColumnSql("title") + "," 
				+ indentedColumnSql("importance") + "," 
				+ indentedColumnSql("duedate") + ","
				+ indentedColumnSql("duedatemod") + ","
				+ indentedColumnSql("folder_ord") + "," 
				+ indentedColumnSql("folder") + ","
				+ indentedColumnSql("context_name") + ","
				+ indentedColumnSql("context") + ","
				+ indentedColumnSql("goal") + ","
				+ indentedColumnSql("location_name") + ","
				+ indentedColumnSql("location") + ","
				+ indentedColumnSql("tag") + ","
				+ indentedColumnSql("status") + "," 
				+ indentedColumnSql("priority") + ","
				+ indentedColumnSql("added") + "," 
				+ indentedColumnSql("completed") + "," 
				+ indentedColumnSql("modified") + ","
				+ indentedColumnSql("startdate") 
				+ " from tasksv task left outer join tasksv parent on parent.serverid = task.parent and parent.serverid!=0 ";
		db.execSQL(indented);		
	}

	
	/**
	 * Adds slength; otherwise identical to the location-name version.
	 */
	private void recreateIndentedViewsWithLength(SQLiteDatabase db) {
		db.execSQL("DROP VIEW tasks_indented");
		String indented = "CREATE VIEW tasks_indented as select task.*, "
				+ indentedColumnSql("star") + "," 
				+ indentedColumnSql("title") + "," 
				+ indentedColumnSql("importance") + "," 
				+ indentedColumnSql("duedate") + ","
				+ indentedColumnSql("duedatemod") + ","
				+ indentedColumnSql("folder_ord") + "," 
				+ indentedColumnSql("folder") + ","
				+ indentedColumnSql("context_name") + ","
				+ indentedColumnSql("context") + ","
				+ indentedColumnSql("goal") + ","
				+ indentedColumnSql("location_name") + ","
				+ indentedColumnSql("location") + ","
				+ indentedColumnSql("length") + ","
				+ indentedColumnSql("tag") + ","
				+ indentedColumnSql("status") + "," 
				+ indentedColumnSql("priority") + ","
				+ indentedColumnSql("added") + "," 
				+ indentedColumnSql("completed") + "," 
				+ indentedColumnSql("modified") + ","
				+ indentedColumnSql("startdate")  
				+ " from tasksv task left outer join tasksv parent on parent.serverid = task.parent and parent.serverid!=0 ";
		db.execSQL(indented);		
	}
	

	/**
	 * Adds timer_total to tasksv, then rebuilds tasks_indented with stimer_total.
	 */
	private void recreateTaskViewWithTimer(SQLiteDatabase db) {
		db.execSQL("DROP VIEW tasksv");
		String tasksv = "CREATE VIEW tasksv as SELECT *, "
				+ "case when completed!=0 then 0 else 2+priority+star+" 
				+ "case when duedate=0 then 0 "
				+ "when duedate-strftime('%s', 'now', 'localtime')>1166400 then 0 "
				+ "when duedate-strftime('%s', 'now', 'localtime')>561600 then 1 "
				+ "when duedate-strftime('%s', 'now', 'localtime')>129600 then 2 "
				+ "when duedate-strftime('%s', 'now', 'localtime')>43200 then 3 "
				+ "when duedate-strftime('%s', 'now', 'localtime')>-43200 then 5 "
				+ "when duedate-strftime('%s', 'now', 'localtime')<=-43200 then 6 "
				+ "end end" 
				+ " as importance,"
				+ "timer + (case when timeron>0 then strftime('%s', 'now') - timeron else 0 end) as timer_total,"
				+ "folders.ord as folder_ord, "
				+ "contexts.name as context_name, "
				+ "locations.name as location_name "
				+ "from tasks left outer join folders on tasks.folder = folders.serverid "
				+ "left outer join contexts on tasks.context = contexts.serverid "
				+ "left outer join locations on tasks.location = locations.serverid";
				
		db.execSQL(tasksv);
		
		db.execSQL("DROP VIEW tasks_indented");
		String indented = "CREATE VIEW tasks_indented as select task.*, "
				+ indentedColumnSql("star") + "," 
				+ indentedColumnSql("title") + "," 
				+ indentedColumnSql("importance") + "," 
				+ indentedColumnSql("duedate") + ","
				+ indentedColumnSql("duedatemod") + ","
				+ indentedColumnSql("folder_ord") + "," 
				+ indentedColumnSql("folder") + ","
				+ indentedColumnSql("context_name") + ","
				+ indentedColumnSql("context") + ","
				+ indentedColumnSql("goal") + ","
				+ indentedColumnSql("location_name") + ","
				+ indentedColumnSql("location") + ","
				+ indentedColumnSql("length") + ","
				+ indentedColumnSql("tag") + ","
				+ indentedColumnSql("status") + "," 
				+ indentedColumnSql("timer_total") + ","
				+ indentedColumnSql("priority") + ","
				+ indentedColumnSql("added") + "," 
				+ indentedColumnSql("completed") + "," 
				+ indentedColumnSql("modified") + ","
				+ indentedColumnSql("startdate")  
				+ " from tasksv task left outer join tasksv parent on parent.serverid = task.parent and parent.serverid!=0 ";
		db.execSQL(indented);		
	}
	
	
	/**
	 * Adds goal_name through a left join on goals.serverid, then rebuilds tasks_indented with
	 * sgoal_name and creates notebooksv.
	 */
	private void recreateTaskViewWithGoal(SQLiteDatabase db) {
		db.execSQL("DROP VIEW tasksv");
		String tasksv = "CREATE VIEW tasksv as SELECT *, "
				+ "case when completed!=0 then 0 else 2+priority+star+" 
				+ "case when duedate=0 then 0 "
				+ "when duedate-strftime('%s', 'now', 'localtime')>1166400 then 0 "
				+ "when duedate-strftime('%s', 'now', 'localtime')>561600 then 1 "
				+ "when duedate-strftime('%s', 'now', 'localtime')>129600 then 2 "
				+ "when duedate-strftime('%s', 'now', 'localtime')>43200 then 3 "
				+ "when duedate-strftime('%s', 'now', 'localtime')>-43200 then 5 "
				+ "when duedate-strftime('%s', 'now', 'localtime')<=-43200 then 6 "
				+ "end end" 
				+ " as importance,"
				+ "timer + (case when timeron>0 then strftime('%s', 'now') - timeron else 0 end) as timer_total,"
				+ "folders.ord as folder_ord, "
				+ "contexts.name as context_name, "
				+ "goals.name as goal_name, "
				+ "locations.name as location_name "
				+ "from tasks left outer join folders on tasks.folder = folders.serverid "
				+ "left outer join contexts on tasks.context = contexts.serverid "
				+ "left outer join goals on tasks.goal = goals.serverid "
				+ "left outer join locations on tasks.location = locations.serverid ";
				
		db.execSQL(tasksv);
		
		db.execSQL("DROP VIEW tasks_indented");
		String indented = "CREATE VIEW tasks_indented as select task.*, "
				+ indentedColumnSql("star") + "," 
				+ indentedColumnSql("title") + "," 
				+ indentedColumnSql("importance") + "," 
				+ indentedColumnSql("duedate") + ","
				+ indentedColumnSql("duedatemod") + ","
				+ indentedColumnSql("folder_ord") + "," 
				+ indentedColumnSql("folder") + ","
				+ indentedColumnSql("context_name") + ","
				+ indentedColumnSql("context") + ","
				+ indentedColumnSql("goal_name") + ","
				+ indentedColumnSql("goal") + ","
				+ indentedColumnSql("location_name") + ","
				+ indentedColumnSql("location") + ","
				+ indentedColumnSql("length") + ","
				+ indentedColumnSql("tag") + ","
				+ indentedColumnSql("status") + "," 
				+ indentedColumnSql("timer_total") + ","
				+ indentedColumnSql("priority") + ","
				+ indentedColumnSql("added") + "," 
				+ indentedColumnSql("completed") + "," 
				+ indentedColumnSql("modified") + ","
				+ indentedColumnSql("startdate")  
				+ " from tasksv task left outer join tasksv parent on parent.serverid = task.parent and parent.serverid!=0 ";
		db.execSQL(indented);	
		
		//add folder_name to notebooks view
		db.execSQL("DROP VIEW IF EXISTS notebooksv");

		// notebooks has no name column, so the unqualified name resolves to folders.name.
		// Notebooks whose folder has no matching row get a null folder_name.
		db.execSQL(" CREATE VIEW notebooksv as "
				+ "SELECT Notebooks.*, name as folder_name  from notebooks "
				+ " left outer join folders on notebooks.folder = folders.serverid ");

	}
	
	/**
	 * If existing rows already share a serverid, CREATE UNIQUE INDEX fails and the migration
	 * stops. Afterwards, inserts or updates that repeat a serverid are rejected. SQLite lets
	 * several rows hold a null serverid in the nullable tables.
	 */
	private void createServeridUniqueIndexes(SQLiteDatabase db) {
		db.execSQL("create unique index unique_tasks_serverid on tasks(serverid);");
		db.execSQL("create unique index unique_notebooks_serverid on notebooks(serverid);");
		db.execSQL("create unique index unique_goals_serverid on goals(serverid);");
		db.execSQL("create unique index unique_folders_serverid on folders(serverid);");
		db.execSQL("create unique index unique_locations_serverid on locations(serverid);");
		db.execSQL("create unique index unique_contexts_serverid on contexts(serverid);");
	}
	
	private void recreateFoldersViewWithOrder(SQLiteDatabase db) {
		// Folders with order 1001 are ordered by their server id instead.
		db.execSQL(" CREATE VIEW foldersv as "
				+ "SELECT *,  case when ord=1001 then 1001+serverid else ord end as ord2 from folders");

		db.execSQL("DROP VIEW tasksv");

		String todo_importance;
		todo_importance = "case when completed!=0 then 0 else 2+priority+star+";
		todo_importance += "case when duedate=0 then 0 "; // no duedate
		todo_importance += "when duedate-strftime('%s', 'now', 'localtime')>1166400 then 0 "; // > 13.5 days
		todo_importance += "when duedate-strftime('%s', 'now', 'localtime')>561600 then 1 "; // > 6.5days
		todo_importance += "when duedate-strftime('%s', 'now', 'localtime')>129600 then 2 "; // > 36hours
		todo_importance += "when duedate-strftime('%s', 'now', 'localtime')>43200 then 3 "; // > 12 hours
		todo_importance += "when duedate-strftime('%s', 'now', 'localtime')>-43200 then 5 "; // > -12 hours
		todo_importance += "when duedate-strftime('%s', 'now', 'localtime')<=-43200 then 6 ";
		todo_importance += "end end";

		// tasksv now joins foldersv, so folder_ord is the computed ord2 rather than the raw ord.
		String tasksv = "CREATE VIEW tasksv as SELECT *, "
				+ todo_importance
				+ " as importance,"
				+ "timer + (case when timeron>0 then strftime('%s', 'now') - timeron else 0 end) as timer_total,"
				+ "foldersv.ord2 as folder_ord, "
				+ "contexts.name as context_name, "
				+ "goals.name as goal_name, "
				+ "locations.name as location_name "
				+ "from tasks left outer join foldersv on tasks.folder = foldersv.serverid "
				+ "left outer join contexts on tasks.context = contexts.serverid "
				+ "left outer join goals on tasks.goal = goals.serverid "
				+ "left outer join locations on tasks.location = locations.serverid ";
				
		db.execSQL(tasksv);
		
		//add folder_name to notebooks view
		db.execSQL("DROP VIEW IF EXISTS notebooksv");

		// notebooksv is rebuilt on foldersv, giving notebooks a folder_ord that uses the same
		// ordering as tasks.
		db.execSQL(" CREATE VIEW notebooksv as "
				+ "SELECT Notebooks.*, name as folder_name, ord2 as folder_ord  from notebooks "
				+ " left outer join foldersv on notebooks.folder = foldersv.serverid ");

	}

	private void createSavedSearchesTable(SQLiteDatabase db) {
		// Saved searches have serverid and account but none of the localupdated/localdeleted
		// columns the other server tables use.
		db.execSQL("CREATE TABLE savedsearches ( "
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "serverid INTEGER, " 
				+ "name TEXT,"
				+ "ord INTEGER,"
				+ "bool TEXT,"
				+ "json TEXT,"
				+ "account TEXT)");
	}

	private void addTaskSharingColumns(SQLiteDatabase db) {
		// Existing tasks get an empty addedby and 0 in the three flags through the column
		// defaults.
		db.execSQL("ALTER TABLE tasks ADD COLUMN addedby TEXT NOT NULL DEFAULT ''");
		db.execSQL("ALTER TABLE tasks ADD COLUMN shared INTEGER NOT NULL DEFAULT 0");
		db.execSQL("ALTER TABLE tasks ADD COLUMN via INTEGER NOT NULL DEFAULT 0");
		db.execSQL("ALTER TABLE tasks ADD COLUMN has_attachment INTEGER NOT NULL DEFAULT 0");
		// Clears the sync markers so the next sync starts from scratch.
		resetSyncState();
	}

	private void createSubtaskCountView(SQLiteDatabase db) {
		// Counts each task's children that are not locally deleted. Example: three children, one
		// with localdeleted 1, gives 2. Childless tasks get 0 because count ignores the nulls the
		// left join produces.
		db.execSQL("create view tasks_subtask_count as "
		+ "select parent.serverid, count(child.serverid) as subtask_count "
		+ "from tasks parent "
		+ "left outer join tasks child on child.parent=parent.serverid and child.localdeleted = 0 "
		+ "group by parent.serverid;");

		db.execSQL("DROP VIEW tasksv");

		String todo_importance;
		todo_importance = "case when completed!=0 then 0 else 2+priority+star+";
		todo_importance += "case when duedate=0 then 0 "; // no duedate
		todo_importance += "when duedate-strftime('%s', 'now', 'localtime')>1166400 then 0 "; // > 13.5 days
		todo_importance += "when duedate-strftime('%s', 'now', 'localtime')>561600 then 1 "; // > 6.5days
		todo_importance += "when duedate-strftime('%s', 'now', 'localtime')>129600 then 2 "; // > 36hours
		todo_importance += "when duedate-strftime('%s', 'now', 'localtime')>43200 then 3 "; // > 12 hours
		todo_importance += "when duedate-strftime('%s', 'now', 'localtime')>-43200 then 5 "; // > -12 hours
		todo_importance += "when duedate-strftime('%s', 'now', 'localtime')<=-43200 then 6 ";
		todo_importance += "end end";

		String tasksv = "CREATE VIEW tasksv as SELECT *, "
				+ todo_importance
				+ " as importance,"
				+ "timer + (case when timeron>0 then strftime('%s', 'now') - timeron else 0 end) as timer_total,"
				+ "foldersv.ord2 as folder_ord, "
				+ "contexts.name as context_name, "
				+ "goals.name as goal_name, "
				+ "locations.name as location_name "
				+ "from tasks left outer join foldersv on tasks.folder = foldersv.serverid "
				+ "left outer join contexts on tasks.context = contexts.serverid "
				+ "left outer join goals on tasks.goal = goals.serverid "
				+ "left outer join locations on tasks.location = locations.serverid "
				+ "join tasks_subtask_count on tasks.serverid = tasks_subtask_count.serverid";
				
		db.execSQL(tasksv);
		
	}
	
	private void createCollaboratorsTable(SQLiteDatabase db) {
		// Unlike the other tables, collaborators store serverid as TEXT.
		db.execSQL("CREATE TABLE collaborators ( "
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "serverid TEXT, " 
				+ "name TEXT,"
				+ "reassignable INTEGER,"
				+ "sharable INTEGER)");
		
		// Sharing text columns on tasks default to an empty string, so existing rows remain valid
		// under NOT NULL.
		db.execSQL("ALTER TABLE tasks ADD COLUMN sharedwith TEXT NOT NULL DEFAULT ''");
		db.execSQL("ALTER TABLE tasks ADD COLUMN sharedowner TEXT NOT NULL DEFAULT ''");
		db.execSQL("ALTER TABLE tasks ADD COLUMN local_reassign_to TEXT NOT NULL DEFAULT ''");
	
		// Resets sync markers for the same reason as addTaskSharingColumns.
		resetSyncState();
	}

	private void addWidgetOrderColumns(SQLiteDatabase db) {
		// Existing widgets get Alphabetical as their second and third sort keys through the
		// defaults.
		db.execSQL("ALTER TABLE widgets ADD COLUMN second_order_by TEXT NOT NULL DEFAULT Alphabetical");
		db.execSQL("ALTER TABLE widgets ADD COLUMN third_order_by TEXT NOT NULL DEFAULT Alphabetical");		
	}

	private void addLocalSharingColumns(SQLiteDatabase db) {
		// Local sharing columns default to 0 or empty, followed by a full sync reset.
		db.execSQL("ALTER TABLE tasks ADD COLUMN local_shared INTEGER NOT NULL DEFAULT 0");
		db.execSQL("ALTER TABLE tasks ADD COLUMN local_shared_with TEXT NOT NULL DEFAULT ''");
		db.execSQL("ALTER TABLE tasks ADD COLUMN local_shared_removeme INTEGER NOT NULL DEFAULT 0");
		resetSyncState();
	}
	
	/**
	 * Called from inside migrations, so a fresh database created from version 0 also runs it three
	 * times. It needs the context field set by the constructor.
	 */
	private void resetSyncState() {
		//Force a full sync on the next run.
		AccountManager am = AccountManager.get(context);
		Account accounts[] = am.getAccountsByType("com.caltavex.mytoodle");
		for(Account account : accounts) {
			// Every account of this type gets its lastedit_task user data set to "0".
			am.setUserData(account, "lastedit_task", "0");
		}
		SharedPreferences prefs = StatePreferences.getStatePreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		// commit writes synchronously, so last_synced is 0 before the migration continues.
		edit.putLong("last_synced", 0);
		edit.commit();
	}
	
	@Override
	public void onCreate(final SQLiteDatabase db) {
		// Treats a new database as version 0, so it runs the same chain an upgrade would: core
		// schema first, then every later step.
		onUpgrade(db, 0, dbversion);
	}

	// Each case falls through so that every later migration step runs as well.
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
			final int newVersion) {
		
		  // No case has a break, so execution starts at the stored version and falls through every
		  // later step. Example: oldVersion 26 runs createCollaboratorsTable,
		  // addWidgetOrderColumns and addLocalSharingColumns. A new step must be a new case at the
		  // end, paired with a dbversion increase.
		  switch (oldVersion) {
			case 0:
				createCoreSchema(db);
			case 1:
				recreateTaskViews(db);
			case 2:
				createNotebooksTable(db);
			case 3:
				createWidgetsTable(db);
			case 4:
				recreateTaskViewsWithFolders(db);
			case 5:
				addWidgetViewBy(db);
			case 6:
				recreateIndentedViewsWithStartDate(db);
			case 7:
				recreateIndentedViewsWithAdded(db);
			case 8:
				addLocalAddedColumns(db);
			case 9:
				addWidgetMetaColumns(db);
			case 10:
				recreateTaskViewLocalTime(db);
			case 11:
				recreateIndentedViewsWithStar(db);
			case 12:
				recreateIndentedViewsWithDuedateMod(db);
			case 13: 
				addWidgetStyleColumn(db);
		    case 14: 
		    	addWidgetButtonColumns(db);
		    case 15: 
		    	recreateIndentedViewsWithTitle(db);
		    case 16: 
		    	recreateTaskViewWithLocation(db);
		    case 17: 
		    	recreateIndentedViewsWithLocationName(db);
		    case 18: 
		    	recreateIndentedViewsWithLength(db);
		    case 19: 
		    	recreateTaskViewWithTimer(db);
		    case 20:
		    	recreateTaskViewWithGoal(db);
		    case 21:
		    	createServeridUniqueIndexes(db);
		    case 22:
		    	recreateFoldersViewWithOrder(db);
		    case 23:
		    	createSavedSearchesTable(db);
		    case 24:
		    	addTaskSharingColumns(db);
		    case 25:
		    	createSubtaskCountView(db);
		    case 26:
		    	createCollaboratorsTable(db);
		    case 27:
		    	addWidgetOrderColumns(db);
		    case 28:
		    	addLocalSharingColumns(db);
		}
	}

	/**
	 * Returns distinct account values from tasks, contexts, folders, locations and goals;
	 * notebooks and savedsearches are not consulted.
	 */
	public List<String> listAccounts() {
		List<String> accounts = new ArrayList<String>();

		// UNION removes duplicates, so an account used in several tables appears once. A null
		// account, possible in the four nullable tables, comes back as a null entry.
		Cursor c = this.getReadableDatabase().rawQuery(
				"SELECT account from tasks " + "union  " + "SELECT account from contexts " + "union  "
						+ "SELECT account from folders " + "union  "
						+ "SELECT account from locations " + "union  "
						+ "SELECT account from goals", null);
		while (c.moveToNext()) {
			accounts.add(c.getString(0));
		}
		// The cursor is closed before returning; getReadableDatabase may first run onCreate or
		// onUpgrade.
		c.close();
		return accounts;
	}
	
	/**
	 * Setting the sql 'like' case sensitivity in live.
	 * 
	 * @param caseSensitive
	 */
	public void setCaseSensitiveLike(boolean caseSensitive) {
		final SQLiteDatabase db = getWritableDatabase();
	    db.beginTransaction();
	    try {
	        db.execSQL("PRAGMA case_sensitive_like = "+(caseSensitive ? " true; " : " false; "));
	        
	        db.setTransactionSuccessful();
	    } finally {
	        db.endTransaction();
	    }
	}

}
