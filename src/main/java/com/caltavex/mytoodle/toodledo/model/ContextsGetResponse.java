package com.caltavex.mytoodle.toodledo.model;

import java.util.Collection;

/**
 * This corresponds to the contexts/get API
 */
public class ContextsGetResponse {
	
    /**
     * Starts null rather than as an empty collection, so guard before iterating.
     */
    public Collection<Context> contexts;
}
