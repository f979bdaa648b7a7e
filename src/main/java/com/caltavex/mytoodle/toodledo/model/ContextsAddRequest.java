package com.caltavex.mytoodle.toodledo.model;

/**
 * This corresponds to the contexts/add API
 */
public class ContextsAddRequest {
	
    /**
     * Both fields start null, and this request carries no id field.
     */
    public String access_token;
    public String name;
}
