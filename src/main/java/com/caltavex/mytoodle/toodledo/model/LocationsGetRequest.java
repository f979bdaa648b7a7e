package com.caltavex.mytoodle.toodledo.model;

/**
 * This corresponds to the locations/get API
 */
public class LocationsGetRequest {
	
	/**
	 * No default, so access_token is null until the caller sets it.
	 */
	public String access_token;
}
