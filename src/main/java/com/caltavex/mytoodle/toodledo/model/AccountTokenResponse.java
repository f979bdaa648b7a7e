package com.caltavex.mytoodle.toodledo.model;

/**
 * This corresponds to the account/token API call
 */
public class AccountTokenResponse {
	
	/**
	 * Starts null, and nothing in this class sets a default.
	 */
	public String token;

}
