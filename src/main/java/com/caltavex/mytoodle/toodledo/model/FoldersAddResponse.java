package com.caltavex.mytoodle.toodledo.model;

/**
 * This corresponds to the folders/add API
 */
public class FoldersAddResponse {
	
	/**
	 * Starts null, and toString then prints folder=null rather than failing.
	 */
	public Folder folder;

	@Override
	public String toString() {
		return "FoldersAddResponse [folder=" + folder + "]";
	}
	
}
