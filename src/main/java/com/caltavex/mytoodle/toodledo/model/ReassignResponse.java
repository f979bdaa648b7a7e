package com.caltavex.mytoodle.toodledo.model;

/**
 * Represents a reassign response 
 */
public class ReassignResponse {
	
    /** 1 or 0, representing success or failure */
    public Long reassigned;

	/**
	 * reassigned starts null, so this prints "null" until it is filled in.
	 */
	@Override
	public String toString() {
		return "ReassignResponse{" +
		"reassigned=" + reassigned +
		'}';
	}
}
