package com.caltavex.mytoodle.toodledo.model;

/**
 * This corresponds to the locations/add API
 */
public class LocationsAddRequest {
	
	/**
	 * All fields start null. lat and lon are Float, with about seven significant digits.
	 */
	public String access_token;
    /** Text name of the location to add. */
    public String name;
    /** A description of the location to add. */
    public String description;
    /** The latitude of the location. */
    public Float lat;
    /** The longitude of the location. */
    public Float lon;
}
