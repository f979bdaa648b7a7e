package com.caltavex.mytoodle.toodledo.model;

/**
 * This corresponds to the contexts/delete API
 */
public class ContextsDeleteRequest {
	/**
	 * Boxed id starts null, so it must be set before sending.
	 */
	public String access_token;
	public Long id;		
}
