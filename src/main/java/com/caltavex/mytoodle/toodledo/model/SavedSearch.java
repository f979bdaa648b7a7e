/*
 * Holds one saved search as public fields with defaults, so a new instance has id 0, order 0,
 * empty name and json, and bool set to BOOL_ANY.
 */
package com.caltavex.mytoodle.toodledo.model;

public class SavedSearch {

	/**
	 * The two values the bool field is meant to take.
	 */
	public static final String BOOL_ALL = "All";
	public static final String BOOL_ANY = "Any";

	public Long id = 0L;
	public int order = 0;
	public String name = "";
	/** How the conditions are combined, {@link #BOOL_ANY} or {@link #BOOL_ALL} */
	public String bool = BOOL_ANY;
	public String json = "";


	@Override public String toString(){
		return "SavedSearch{" + "id=" + id + ", order=" + order + ", name='" + name + '\'' + ", bool='" + bool + '\'' + ", json='" + json + '\'' + '}';
	}
}
