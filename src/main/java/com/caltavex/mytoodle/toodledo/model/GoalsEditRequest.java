package com.caltavex.mytoodle.toodledo.model;

/**
 * This corresponds to the goals/edit API
 */
public class GoalsEditRequest {
	
	/**
	 * Every field starts null. level takes GoalLevel's 0-2 codes, and archived takes 0 or 1.
	 */
	public String access_token;
	/** The goal ID to edit */
	public Long id;
	/** The name of the goal */
	public String name;
	/** The ID of the goal to contribute to */
	public Long contributes;
	/** The level to set: 0 = lifetime, 1 = long term, 2 = short term */
	public Integer level;
	/** 0 = unarchive, 1 = archive */
	public Integer archived;
}
