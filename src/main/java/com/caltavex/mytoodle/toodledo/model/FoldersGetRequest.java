package com.caltavex.mytoodle.toodledo.model;

/**
 * This corresponds to the folder/get API
 */
public class FoldersGetRequest {
	/**
	 * No default, so access_token is null until the caller sets it.
	 */
	public String access_token;
}
