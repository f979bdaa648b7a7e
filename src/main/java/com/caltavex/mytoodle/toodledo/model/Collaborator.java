/*
 * Holds one collaborator's id, name and two Integer flags, which start as empty strings and zeros
 * rather than null.
 */
package com.caltavex.mytoodle.toodledo.model;

public class Collaborator {
	public String id = "";
	public String name = "";
	public Integer reassignable = 0;
	public Integer sharable = 0;
	
	@Override
	public String toString() {
		return "Collaborator{" +
		"id='" + id + '\'' +
		", name='" + name + '\'' +
		", reassignable=" + reassignable +
		", sharable=" + sharable +
		'}';
	}
}
