package com.caltavex.mytoodle.toodledo.model;

/**
 * This corresponds to the locations/add API
 */
public class LocationsAddResponse {
	
	/**
	 * Starts null, so check it before reading location fields.
	 */
	public Location location;
	
}
