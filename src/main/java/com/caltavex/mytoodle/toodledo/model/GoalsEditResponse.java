package com.caltavex.mytoodle.toodledo.model;

/**
 * This corresponds to the goals/edit API
 */
public class GoalsEditResponse {
	
	/**
	 * Starts null, so read it only after the response is filled in.
	 */
	public Goal goal;
}
