package com.caltavex.mytoodle.toodledo.model;

/**
 * This corresponds to the locations/delete API 
 */
public class LocationsDeleteResponse {
	
	/** The number of records deleted, per request. */
	public Long deleted;
}
