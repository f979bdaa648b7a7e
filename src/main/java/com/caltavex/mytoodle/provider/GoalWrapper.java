/*
 * Maps a Goal model to and from a row of the goals table. The base class handles its shared
 * columns first. Then readFromCursor copies server id, name, level, archived and contributes into
 * the wrapped Goal, and toContentValues writes the same five back.
 */
package com.caltavex.mytoodle.provider;

import android.content.ContentValues;
import android.database.Cursor;

import com.caltavex.mytoodle.toodledo.model.Goal;

public class GoalWrapper extends BaseRecord {

    /**
     * Shared by reference with callers of getGoal. The two-argument constructor needs a non-null
     * Goal, or readFromCursor throws when it assigns the first field.
     */
    private Goal goal;

	public GoalWrapper() {
		super();
		goal = new Goal();
	}
	
	public GoalWrapper(String account, Goal goal) {
		super(account);
		this.goal = goal;
	}

	public Goal getGoal() {
		return goal;
	}

	@Override
	public void readFromCursor(Cursor cursor) {
		super.readFromCursor(cursor);
		
		goal.id = cursor.getLong(cursor.getColumnIndex(GoalTable.COL_SERVERID));
		goal.name = cursor.getString(cursor.getColumnIndex(GoalTable.COL_NAME));
		goal.level = cursor.getInt(cursor.getColumnIndex(GoalTable.COL_LEVEL));
		goal.archived = cursor.getInt(cursor.getColumnIndex(GoalTable.COL_ARCHIVED));
		goal.contributes = cursor.getLong(cursor.getColumnIndex(GoalTable.COL_CONTRIBUTES));
	}


	@Override
	public ContentValues toContentValues() {
		ContentValues values = super.toContentValues();
		
		values.put(GoalTable.COL_SERVERID, goal.id);
		values.put(GoalTable.COL_NAME, goal.name);
		values.put(GoalTable.COL_LEVEL, goal.level);
		values.put(GoalTable.COL_ARCHIVED, goal.archived);
		values.put(GoalTable.COL_CONTRIBUTES, goal.contributes);
		
		return values;
	}	

	@Override
	public String toString() {
		return "GoalWrapper [goal=" + goal + "]";
	}

}
