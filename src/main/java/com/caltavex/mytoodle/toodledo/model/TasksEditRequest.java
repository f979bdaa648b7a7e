/*
 * Same shape as TasksAddRequest: an access token plus the tasks to edit.
 */
package com.caltavex.mytoodle.toodledo.model;

import java.util.List;

/**
 * This corresponds to the tasks/edit API 
 */
public class TasksEditRequest {
	
	public String access_token;
	public List<Task> tasks;
}
