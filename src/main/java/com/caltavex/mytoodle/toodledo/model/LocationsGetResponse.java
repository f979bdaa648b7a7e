package com.caltavex.mytoodle.toodledo.model;

import java.util.Collection;

/**
 * This corresponds to the locations/get API
 */
public class LocationsGetResponse {
	
	/**
	 * Starts null rather than as an empty collection, so guard before iterating.
	 */
	public Collection<Location> locations;
}
