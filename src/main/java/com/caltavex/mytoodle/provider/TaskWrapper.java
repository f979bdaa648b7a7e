/*
 * Wraps a Task model together with display values that are not part of the Task, converting it to
 * and from provider rows. readFromCursor lets BaseRecord read first, then fills these extras and
 * every Task field from columns looked up by name. toContentValues starts from BaseRecord's values
 * and writes the Task fields back. The extras are only read, while addedby, via and has_attachment
 * are only written. IndentedCursorBuilder's column set includes each column read here.
 */
package com.caltavex.mytoodle.provider;

import android.content.ContentValues;
import android.database.Cursor;

import com.caltavex.mytoodle.toodledo.model.Task;

public class TaskWrapper extends BaseRecord {

	private Task task;
	/**
	 * These extra fields are filled by readFromCursor and copied into rows by
	 * IndentedCursorBuilder. None of them goes into the values from toContentValues.
	 */
	public int subtaskCount;
	public String locationName, contextName, goalName;
	public int folderOrder;
	public int importance;	
	public int timerTotal;	
	public int localShared;
	public String localSharedWith;
	public int localSharedRemoveMe;

	/**
	 * Read as true only when the localadded column holds exactly 1; IndentedCursorBuilder writes
	 * it as 1 or 0.
	 */
	public boolean localAdded = false;
	
	public TaskWrapper() {
		super();
		task = new Task();
	}
	
	public TaskWrapper(String account, Task task) {
		super(account);
		this.task = task;
	}

	public Task getTask() {
		return task;
	}
	
	/**
	 * Stores the given Task by reference, so later changes to it show up in toContentValues.
	 */
	public void setTask(Task task) {
		if (this.task == null) {
			this.task = new Task();
		}
		this.task = task;
	}

	@Override
	public void readFromCursor(Cursor cursor) {
		super.readFromCursor(cursor);
		
		localAdded = cursor.getInt(cursor.getColumnIndex("localadded")) == 1;
		
		locationName = cursor.getString(cursor.getColumnIndex("location_name"));
		contextName = cursor.getString(cursor.getColumnIndex("context_name"));
		goalName = cursor.getString(cursor.getColumnIndex("goal_name"));
		folderOrder = cursor.getInt(cursor.getColumnIndex("folder_ord"));
		importance = cursor.getInt(cursor.getColumnIndex("importance"));
		timerTotal = cursor.getInt(cursor.getColumnIndex("timer_total"));		
		subtaskCount = cursor.getInt(cursor.getColumnIndex("subtask_count"));		
		localShared = cursor.getInt(cursor.getColumnIndex("local_shared"));
		localSharedWith = cursor.getString(cursor.getColumnIndex("local_shared_with"));
		localSharedRemoveMe = cursor.getInt(cursor.getColumnIndex("local_shared_removeme"));		
		
		// Task fields come from columns named directly, with order read from the sequence column.
		// The cursor must provide each one.
		task.id = cursor.getLong(cursor.getColumnIndex("serverid"));
		task.title = cursor.getString(cursor.getColumnIndex("title"));
		task.tag = cursor.getString(cursor.getColumnIndex("tag"));
		task.folder = cursor.getLong(cursor.getColumnIndex("folder"));
		task.context = cursor.getLong(cursor.getColumnIndex("context"));
		task.goal = cursor.getLong(cursor.getColumnIndex("goal"));
		task.location = cursor.getLong(cursor.getColumnIndex("location"));
		task.parent = cursor.getLong(cursor.getColumnIndex("parent"));
		task.children = cursor.getLong(cursor.getColumnIndex("children"));
		task.order = cursor.getLong(cursor.getColumnIndex("sequence"));
		task.duedate = cursor.getLong(cursor.getColumnIndex("duedate"));
		task.duedatemod = cursor.getInt(cursor.getColumnIndex("duedatemod"));
		task.startdate = cursor.getLong(cursor.getColumnIndex("startdate"));
		task.duetime = cursor.getLong(cursor.getColumnIndex("duetime"));
		task.starttime = cursor.getLong(cursor.getColumnIndex("starttime"));
		task.remind = cursor.getInt(cursor.getColumnIndex("remind"));
		task.repeat = cursor.getString(cursor.getColumnIndex("repeat"));
		task.repeatfrom = cursor.getInt(cursor.getColumnIndex("repeatfrom"));
		task.status = cursor.getInt(cursor.getColumnIndex("status"));
		task.length = cursor.getInt(cursor.getColumnIndex("length"));
		task.priority = cursor.getInt(cursor.getColumnIndex("priority"));
		task.star = cursor.getInt(cursor.getColumnIndex("star"));
		task.modified = cursor.getLong(cursor.getColumnIndex("modified"));
		task.completed = cursor.getLong(cursor.getColumnIndex("completed"));
		task.added = cursor.getLong(cursor.getColumnIndex("added"));
		task.timer = cursor.getLong(cursor.getColumnIndex("timer"));
		task.timeron = cursor.getLong(cursor.getColumnIndex("timeron"));
		task.note = cursor.getString(cursor.getColumnIndex("note"));
		task.meta = cursor.getString(cursor.getColumnIndex("meta"));
		
		task.shared = cursor.getInt(cursor.getColumnIndex("shared"));
		task.sharedowner = cursor.getString(cursor.getColumnIndex("sharedowner"));
		// comma separated list stored in the database
		task.sharedwith = com.google.common.collect.Lists.newArrayList(com.google.common.base.Splitter.on(",").split(cursor.getString(cursor.getColumnIndex("sharedwith"))));		
	}


	@Override
	public ContentValues toContentValues() {
		ContentValues values = super.toContentValues();
		
		// Key order does not matter because ContentValues is keyed by name. The names must match
		// the columns readFromCursor looks up for a round trip.
		values.put("serverid", task.id);
		values.put("title", task.title);
		values.put("tag", task.tag);
		values.put("folder", task.folder);
		values.put("context", task.context);
		values.put("goal", task.goal);
		values.put("location", task.location);
		values.put("parent", task.parent);
		values.put("children", task.children);
		values.put("sequence", task.order);
		values.put("duedate", task.duedate);
		values.put("duedatemod", task.duedatemod);
		values.put("startdate", task.startdate);
		values.put("duetime", task.duetime);
		values.put("starttime", task.starttime);
		values.put("remind", task.remind);
		values.put("repeat", task.repeat);
		values.put("repeatfrom", task.repeatfrom);
		values.put("status", task.status);
		values.put("length", task.length);
		values.put("priority", task.priority);
		values.put("star", task.star);
		values.put("modified", task.modified);
		values.put("completed", task.completed);
		values.put("added", task.added);
		values.put("timer", task.timer);
		values.put("timeron", task.timeron);
		values.put("note", task.note);
		values.put("meta", task.meta);
		// addedby, via and has_attachment are stored here but are not restored by readFromCursor.
		values.put("addedby", task.addedby);
		values.put("shared", task.shared);
		// Joined with commas to match the split on read: a list holding a and b is stored as a,b
		// and splits back into the same two entries. A name that itself holds a comma would come
		// back as two entries.
		values.put("sharedwith", com.google.common.base.Joiner.on(",").join(task.sharedwith));		
		values.put("sharedowner", task.sharedowner);
		values.put("via", task.via);
		values.put("has_attachment", task.hasAttachment);
		
		return values;
	}	

	@Override
	public String toString() {
		return "TaskWrapper [task=" + task + "]";
	}
	
}
