package com.caltavex.mytoodle.toodledo.model;

/**
 * This corresponds to the goals/add API
 */
public class GoalsAddRequest {
	
	/**
	 * All fields start null, and level takes GoalLevel's 0-2 codes.
	 */
	public String access_token;
    /** The text name of the goal to add */
    public String name;
    /** The ID of the goal to contribute to */
    public Long contributes;
    /** The level to set: 0 = lifetime, 1 = long term, 2 = short term */
    public Integer level;
}
