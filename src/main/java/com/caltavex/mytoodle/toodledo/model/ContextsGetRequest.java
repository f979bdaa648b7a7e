package com.caltavex.mytoodle.toodledo.model;

/**
 * This corresponds to the contexts/get API
 */
public class ContextsGetRequest {	
	/**
	 * No default, so access_token is null until the caller sets it.
	 */
	public String access_token;
}
