package com.caltavex.mytoodle.toodledo.model;

/**
 * This corresponds to the locations/delete API 
 */
public class LocationsDeleteRequest {
	
	/**
	 * No default, so id stays null until the location to delete is set.
	 */
	public String access_token;

    /** The ID of the location to delete */
    public Long id;	
}
