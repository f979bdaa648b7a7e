package com.caltavex.mytoodle.toodledo.model;

/**
 * Represents a reassign request 
 */
public class ReassignRequest {

    /** The authorization variable */
	public String access_token;
    /** The ID of the task being assigned. */
    public Long id;
    /** The userid of the person to assign the task to. */
    public String assign;

	/**
	 * Prints all three fields, with strings in single quotes and null ones as "null".
	 */
	@Override
	public String toString() {
		return "ReassignRequest{" +
		"access_token='" + access_token + '\'' +
		", id=" + id +
		", assign='" + assign + '\'' +
		'}';
	}
	
}
