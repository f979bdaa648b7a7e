package com.caltavex.mytoodle.toodledo.model;

/**
 * This corresponds to the contexts/edit API
 */
public class ContextsEditResponse {
	
	/**
	 * Starts null, so read it only after the response is filled in.
	 */
	public Context context;

}
