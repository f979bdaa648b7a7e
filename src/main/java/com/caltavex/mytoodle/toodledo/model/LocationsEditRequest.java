package com.caltavex.mytoodle.toodledo.model;

/**
 * This corresponds to the locations/edit API 
 */
public class LocationsEditRequest {
	
	/**
	 * id selects the location. Every field starts null, and lat/lon are single-precision Float.
	 */
	public String access_token;

    /** The ID of the location to edit. */
    public Long id;
    /** Text name of the location to set. */
    public String name;
    /** A description of the location to set. */
    public String description;
    /** The latitude of the location. */
    public Float lat;
    /** The longitude of the location. */
    public Float lon;
	
}
