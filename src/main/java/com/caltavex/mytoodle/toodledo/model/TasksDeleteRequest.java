/*
 * Pairs an access token with a list of task strings; both start null.
 */
package com.caltavex.mytoodle.toodledo.model;

import java.util.List;

public class TasksDeleteRequest {
	public String access_token;
	public List<String> tasks;
}
