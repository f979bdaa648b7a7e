package com.caltavex.mytoodle.toodledo.model;

/**
 * This corresponds to the goals/add API
 */
public class GoalsAddResponse {
	
	/**
	 * Starts null, so check it before reading goal fields.
	 */
	public Goal goal;
}
