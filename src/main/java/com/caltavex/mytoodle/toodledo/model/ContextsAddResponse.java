package com.caltavex.mytoodle.toodledo.model;

/**
 * This corresponds to the contexts/add API
 */
public class ContextsAddResponse {
	
    /**
     * Starts null, so check it before reading context.id.
     */
    public Context context;
}
