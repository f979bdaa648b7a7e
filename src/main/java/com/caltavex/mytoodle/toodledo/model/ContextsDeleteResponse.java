package com.caltavex.mytoodle.toodledo.model;

/**
 * This corresponds to the contexts/delete API
 */
public class ContextsDeleteResponse {	
	/** The number of records deleted, per request. */
	public Long deleted;

}
