package com.caltavex.mytoodle.toodledo.model;

/**
 * This corresponds to the goals/get API
 */
public class GoalsGetRequest {
	/**
	 * No default, so access_token is null until the caller sets it.
	 */
	public String access_token;
}
