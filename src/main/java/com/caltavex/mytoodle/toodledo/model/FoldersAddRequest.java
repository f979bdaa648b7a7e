package com.caltavex.mytoodle.toodledo.model;

/**
 * This corresponds to the folders/add API
 */
public class FoldersAddRequest {
	
	/**
	 * All fields start null, and privat takes the 1/0 flag noted below.
	 */
	public String access_token;
	public String name;
	//text	Folder name.
	public Integer privat;
	//int	Private folder flag; 1 = private, 0 = not private
}
