/*
 * Pairs an access token with an after value, a Long left null until set.
 */
package com.caltavex.mytoodle.toodledo.model;

public class TasksDeletedRequest {
	public String access_token;

	public Long after;
}
