package com.caltavex.mytoodle.toodledo.model;

/**
 * This corresponds to the tasks/get API
 */
public class TasksGetRequest {

	/**
	 * Every filter is boxed and starts null, so leaving one unset is distinct from passing 0.
	 */
	public String access_token;

	/** If > 0, get tasks modified after this unix timestamp UTC. */
	public Long after;
	/** # of tasks. impacted by start. */
	public Integer num;
	/** The position of tasks in an ordered list to start with. */
	public Integer start;
}
