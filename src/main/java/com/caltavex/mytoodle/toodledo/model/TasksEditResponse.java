/*
 * Wraps a list of tasks, null until set, and prints it.
 */
package com.caltavex.mytoodle.toodledo.model;

import java.util.List;

public class TasksEditResponse {
	public List<Task> tasks;

	@Override
	public String toString(){
		return "TasksEditResponse [tasks=" + tasks + "]";
	}
}
