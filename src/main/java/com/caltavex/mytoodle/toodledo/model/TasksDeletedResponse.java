/*
 * Holds an Integer count and a collection of tasks; both start null.
 */
package com.caltavex.mytoodle.toodledo.model;

import java.util.Collection;

public class TasksDeletedResponse {

	public Integer num;
	public Collection<Task> tasks;
}
