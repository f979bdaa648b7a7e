package com.caltavex.mytoodle.toodledo.model;

/**
 * This represents the collaborators/get API call
 */
public class CollaboratorsGetRequest {
	
	/**
	 * No default, so access_token is null until the caller sets it.
	 */
	public String access_token;
}
