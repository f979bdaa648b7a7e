/*
 * Carries only an access token, null until set, for a request.
 */
package com.caltavex.mytoodle.toodledo.model;

public class SavedSearchesGetRequest {
	public String access_token;
}
