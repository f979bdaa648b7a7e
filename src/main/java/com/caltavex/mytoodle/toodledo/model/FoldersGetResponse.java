package com.caltavex.mytoodle.toodledo.model;

import java.util.Collection;

/**
 * This corresponds to the folder/get API
 */
public class FoldersGetResponse {
	/**
	 * Starts null rather than as an empty collection, so guard before iterating.
	 */
	public Collection<Folder> folders;
	
}
