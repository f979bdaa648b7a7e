package com.caltavex.mytoodle.toodledo.model;

/**
 * This corresponds with the folders/delete API 
 */
public class FoldersDeleteResponse {
	/** The number of records deleted */
	public Long deleted;
}
