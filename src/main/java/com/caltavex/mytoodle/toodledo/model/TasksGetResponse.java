/*
 * Pairs a header holding num and total counts with a collection of tasks; toString prints both.
 */
package com.caltavex.mytoodle.toodledo.model;

import java.util.Collection;

public class TasksGetResponse {
	public TasksGetResponseHeader header;
	public Collection<Task> tasks;

	@Override
	public String toString(){
		return "TasksGetResponse [header=" + header + ", tasks=" + tasks + "]";
	}
}
