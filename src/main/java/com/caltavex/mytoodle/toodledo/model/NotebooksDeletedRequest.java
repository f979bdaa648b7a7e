package com.caltavex.mytoodle.toodledo.model;

/**
 * This corresponds to the notebooks/deleted API
 */
public class NotebooksDeletedRequest {
	
	/**
	 * after is boxed and starts null, unlike the 0L defaults in Notebook.
	 */
	public String access_token;
	public Long after;
}
