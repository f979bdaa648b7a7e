package com.caltavex.mytoodle.toodledo.model;

/**
 * This corresponds to the folders/edit API
 */
public class FoldersEditResponse {
	
	/** A folder item. */
	public Folder folder;
	}
