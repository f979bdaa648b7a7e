package com.caltavex.mytoodle.toodledo.model;

/**
 * lat and lon are boxed Float and start null rather than 0.
 */
public class Location {	
	public Long id;
	/** Name of the location */
	public String name;
	public String description;	
	public Float lat;
	public Float lon;

}
