/*
 * Carries an access token, a Long id and a collection of share strings; all start null.
 */
package com.caltavex.mytoodle.toodledo.model;

import java.util.Collection;

public class ShareRequest {
	public String access_token;
	public Long id;
	public Collection<String> share;

	@Override public String toString(){
		return "ShareRequest{" + "access_token='" + access_token + '\'' + ", id=" + id + ", share=" + share + '}';
	}
}
