package com.caltavex.mytoodle.toodledo.model;

/**
 * This corresponds with the folders/delete API 
 */
public class FoldersDeleteRequest {

	/**
	 * No default, so both fields stay null until the caller sets them.
	 */
	public String access_token;
	/**	The ID of the folder being deleted. */
	public Long id; 
}
