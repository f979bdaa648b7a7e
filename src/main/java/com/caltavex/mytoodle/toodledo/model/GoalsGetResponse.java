package com.caltavex.mytoodle.toodledo.model;

import java.util.Collection;

/**
 * This corresponds to the goals/get API
 */
public class GoalsGetResponse {
	/**
	 * Starts null rather than as an empty collection, so guard before iterating.
	 */
	public Collection<Goal> goals;
}
