package com.caltavex.mytoodle.toodledo.model;

import java.util.Collection;

/**
 * This corresponds to the notebooks/delete API 
 */
public class NotebooksDeleteRequest {
	
	/**
	 * IDs are sent as strings here, while Notebook.id is a Long.
	 */
	public String access_token;
	
	/** Array of IDs to delete */
	public Collection<String> notes;
}
