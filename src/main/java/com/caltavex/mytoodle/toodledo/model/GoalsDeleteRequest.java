package com.caltavex.mytoodle.toodledo.model;

/**
 * This corresponds to the goals/delete API
 */
public class GoalsDeleteRequest {
	
	/**
	 * No default, so id stays null until the goal to delete is set.
	 */
	public String access_token;
    	/** The ID of the goal to be deleted */
	public Long id;
}
