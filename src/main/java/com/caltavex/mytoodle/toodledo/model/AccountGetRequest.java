package com.caltavex.mytoodle.toodledo.model;

/**
 * This corresponds to the account/get API call
 */
public class AccountGetRequest {
	
	/**
	 * No default, so access_token stays null until the caller sets it.
	 */
	public String access_token;
	
}
