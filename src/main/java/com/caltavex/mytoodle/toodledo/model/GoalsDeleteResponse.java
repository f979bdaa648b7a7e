package com.caltavex.mytoodle.toodledo.model;

/**
 * This corresponds to the goals/delete API
 */
public class GoalsDeleteResponse {
	
	/** The number of records deleted, per request. */
	public Long deleted;
}
