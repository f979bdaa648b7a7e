/*
 * Holds the access token and the tasks to send in one add request.
 */
package com.caltavex.mytoodle.toodledo.model;

import java.util.List;

/**
 * This corresponds to the tasks/add API 
 */
public class TasksAddRequest {
	
	public String access_token;
	public List<Task> tasks;

}
