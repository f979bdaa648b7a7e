package com.caltavex.mytoodle.toodledo.model;

/**
 * This corresponds to the locations/edit API 
 */
public class LocationsEditResponse {
	
	/**
	 * Starts null, so read it only after the response is filled in.
	 */
	public Location location;
}
