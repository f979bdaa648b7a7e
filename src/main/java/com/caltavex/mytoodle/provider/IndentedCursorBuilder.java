/*
 * Builds a MatrixCursor of tasks in which each top-level task row is followed by rows for its
 * children. addTask keeps tasks with parent 0 as nodes indexed by id, and files every other task
 * under an existing node or marks it as an orphan. getCursor then resolves orphans and writes the
 * rows in node order. Orphans whose parent node is found appear under it; the rest become
 * top-level rows.
 */
package com.caltavex.mytoodle.provider;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Build;
import android.util.Log;

import com.caltavex.mytoodle.toodledo.model.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IndentedCursorBuilder {

	/**
	 * Nodes in insertion order; this is the row order of the built cursor.
	 */
	private List<TaskNode> nodes;
	/**
	 * Maps a top-level task's id, as a string, to its position in nodes; only tasks with parent 0
	 * are entered.
	 */
	private HashMap<String, Integer> nodeIndexById;

	/**
	 * Set once any orphan is stored, so getCursor runs the attach pass only when one exists.
	 */
	private boolean hasOrphans = false;	
	
	public IndentedCursorBuilder() {
		nodes = new ArrayList<TaskNode>();
		nodeIndexById = new HashMap<String, Integer>();
		
		hasOrphans = false;
	}
	
	/**
	 * Call before getCursor. A task with parent 0 becomes a new node whose id maps to its index,
	 * so top-level tasks 7 then 9 added first map to 0 and 1. A task with a nonzero parent joins
	 * the node found by the lookup, or is stored as an orphan node when none is found.
	 */
	public void addTask(TaskWrapper wrapper) {
		if (hasParent(wrapper)) {
			Integer index = nodeIndexById.get("" + wrapper.getTask().id); 
			if (index != null) {
				nodes.get(index).addChild(wrapper);				
			} else {
				nodes.add(new TaskNode(wrapper, true));
				hasOrphans = true;
			}
		} else {
			nodes.add(new TaskNode(wrapper));
			nodeIndexById.put("" + wrapper.getTask().id, nodes.size()-1);
		}
	}	
	
	public Cursor getCursor() {		
		if (hasOrphans) {
			attachOrphans();		
		}
		return buildCursor();
	}
	
	
	private Cursor buildCursor() {
		MatrixCursor cursor = new MatrixCursor(getColumnNames());
		
		// Orphans never get a row of their own here. Attached ones are written under their parent,
		// and unmatched ones were already cleared to non-orphan. Only one level of children is
		// written.
		for (TaskNode n : nodes) {
			if (!n.isOrphan()) {
				addTaskRow(n.getTask(), cursor.newRow());
				if (n.hasChildren()) {
					for (TaskWrapper w : n.getChildren()) {
						addTaskRow(w, cursor.newRow());
					}
				}
			}
		}
		
		return cursor;
	}
	
	/**
	 * This order is the cursor's column order, and the pre-KitKat branch of addTaskRow adds values
	 * by position. Adding, removing or moving a name needs the same change there.
	 */
	private String[] getColumnNames() {
		String[] colArray = {
				"serverid",
				"title",
				"tag",
				"folder",
				"context",
				"goal",
				"location",
				"parent",
				"children",
				"subtask_count",
				"sequence",
				"duedate",
				"duedatemod",
				"startdate",
				"duetime",
				"starttime",
				"remind",
				"repeat",
				"repeatfrom",
				"status",
				"length",
				"priority",
				"star",
				"modified",
				"completed",
				"added",
				"timer",
				"timeron",
				"note",
				"meta",
				"shared",
				"sharedowner",
				"sharedwith",
				"folder_ord",
				
				"_id",
				"account",			
				
				"context_name", 		
				"goal_name", 		
				"location_name",
				"importance", 		
				"timer_total", 		
				"local_shared", 		
				"local_shared_with", 
				"local_shared_removeme", 

				"localupdated",
				"localdeleted",
				"localadded"	
        };		
		
		return colArray;
	}
	
	
	
	/** Move any orphans (tasks whose parent was not found when added) back under their parent */
	private void attachOrphans() {					
		// For an orphan with parent id p, the node stored under p gets it as a child while its
		// orphan flag stays set, so buildCursor writes it only under that parent. If no node has
		// id p, the flag is cleared and the task becomes a top-level row.
		for (TaskNode n : nodes) {
			if (n.isOrphan()) {
				String key = "" + n.getTask().getTask().parent;
				Integer index = nodeIndexById.get(key);				
				if (index != null) {
					if (index >= nodes.size()) {
						Log.e("IndentedCursorBuilder", "ClearOrphanage book keeping error for " + n.getTask().toString());
					} else {
						nodes.get(index).addChild(n.getTask());
					}
				} else {
					n.setOrphan(false);
				}
			}
		}
	}
	
	private boolean hasParent(TaskWrapper wrapper) {
		return wrapper.getTask().parent != 0;
	}

	
	
	/** Internal structure class */
	private class TaskNode {			
		private TaskWrapper task;
		private ArrayList<TaskWrapper> children;
		private boolean orphan = false;
		
		public TaskNode(TaskWrapper task) {		
			this.task = task;
		}
		
		public TaskNode(TaskWrapper task, boolean orphan) {
			this.task = task;
			this.orphan = orphan;
		}
		
		public boolean isOrphan() {
			return orphan;
		}

		public void setOrphan(boolean orphan) {
			this.orphan = orphan;
		}

		public boolean hasChildren() {
			return !orphan && (children != null && children.size() > 0);
		}
		
		public TaskWrapper getTask() {
			return task;
		}

		public ArrayList<TaskWrapper> getChildren() {
			// Returns an empty list rather than null when no child was added.
			return children == null ? new ArrayList<TaskWrapper>() : children;
		}
		
		public void addChild(TaskWrapper child) {
			if (children == null) {
				children = new ArrayList<TaskWrapper>();
			}
			children.add(child);
		}		
		
	}	
	
	

    @SuppressLint("NewApi")
	private void addTaskRow(TaskWrapper w, MatrixCursor.RowBuilder row) {
		Task task = w.getTask();

		// RowBuilder.add(String, Object) is only available from KitKat on
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {		
			// Positional adds must follow getColumnNames exactly. That means task fields up to
			// folder_ord, then _id and account, the three name fields, importance through
			// local_shared_removeme, and finally the three local flags.
			row.add(task.id);
			row.add(task.title);
			row.add(task.tag);
			row.add(task.folder);
			row.add(task.context);
			row.add(task.goal);
			row.add(task.location);
			row.add(task.parent);
			row.add(task.children);
			row.add(w.subtaskCount);
			row.add(task.order);
			row.add(task.duedate);
			row.add(task.duedatemod);
			row.add(task.startdate);
			row.add(task.duetime);
			row.add(task.starttime);
			row.add(task.remind);
			row.add(task.repeat);
			row.add(task.repeatfrom);
			row.add(task.status);
			row.add(task.length);
			row.add(task.priority);
			row.add(task.star);
			row.add(task.modified);
			row.add(task.completed);
			row.add(task.added);
			row.add(task.timer);
			row.add(task.timeron);
			row.add(task.note);
			row.add(task.meta);
			row.add(task.shared);
			row.add(task.sharedowner);
			row.add(task.sharedwith);
			row.add(w.folderOrder);
			
			row.add(w.getId());
			row.add(w.getAccount());
			row.add(w.contextName);
			row.add(w.goalName);
			row.add(w.locationName);
			row.add(w.importance);
			row.add(w.timerTotal);
			row.add(w.localShared);
			row.add(w.localSharedWith);
			row.add(w.localSharedRemoveMe);
			// Booleans are stored as 1 or 0, and TaskWrapper.readFromCursor treats only 1 as true
			// for localadded.
			row.add(w.localUpdated ? 1 : 0) ;
			row.add(w.localDeleted ? 1 : 0) ;
			row.add(w.localAdded ? 1 : 0) ;
		} else {		
			// Each named add goes into the column of that name, so the order may differ from
			// getColumnNames, as location_name and folder_ord do here.
			row.add("serverid", task.id)
			.add("title", task.title)
			.add("tag", task.tag)
			.add("folder", task.folder)
			.add("context", task.context)
			.add("goal", task.goal)
			.add("location", task.location)
			.add("parent", task.parent)
			.add("children", task.children)
			.add("subtask_count", w.subtaskCount)
			.add("sequence", task.order)
			.add("duedate", task.duedate)
			.add("duedatemod", task.duedatemod)
			.add("startdate", task.startdate)
			.add("duetime", task.duetime)
			.add("starttime", task.starttime)
			.add("remind", task.remind)
			.add("repeat", task.repeat)
			.add("repeatfrom", task.repeatfrom)
			.add("status", task.status)
			.add("length", task.length)
			.add("priority", task.priority)
			.add("star", task.star)
			.add("modified", task.modified)
			.add("completed", task.completed)
			.add("added", task.added)
			.add("timer", task.timer)
			.add("timeron", task.timeron)
			.add("note", task.note)
			.add("meta", task.meta)
			.add("shared", task.shared)
			.add("sharedowner", task.sharedowner)
			.add("sharedwith", task.sharedwith)
			
			.add("_id", w.getId())
			.add("account", w.getAccount())
			.add("location_name", w.locationName)
			.add("context_name", w.contextName)
			.add("folder_ord", w.folderOrder)
			.add("goal_name", w.goalName)
			.add("importance", w.importance)
			.add("timer_total", w.timerTotal)
			.add("local_shared", w.localShared)
			.add("local_shared_with", w.localSharedWith)
			.add("local_shared_removeme", w.localSharedRemoveMe)
			
			.add("localupdated", w.localUpdated ? 1 : 0)
			.add("localdeleted", w.localDeleted ? 1 : 0)
			.add("localadded", w.localAdded ? 1 : 0);
		}
    }
	
}
