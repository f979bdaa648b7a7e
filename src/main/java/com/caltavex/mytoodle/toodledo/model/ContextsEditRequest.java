package com.caltavex.mytoodle.toodledo.model;

/**
 * This corresponds to the contexts/edit API
 */
public class ContextsEditRequest {
	
	/**
	 * id picks the context to change, and all three fields start null.
	 */
	public String access_token;
    public Long id;		
    public String name;
}
