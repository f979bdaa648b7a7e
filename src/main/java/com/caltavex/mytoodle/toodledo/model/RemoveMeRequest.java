/*
 * Holds an access token and an id; toString quotes the token and prints it in full.
 */
package com.caltavex.mytoodle.toodledo.model;

public class RemoveMeRequest {
	public String access_token;
    public Long id;

    @Override
    public String toString() {
    	return "RemoveMeRequest{" +
    	"access_token='" + access_token + '\'' +
    	", id=" + id +
    	'}';
    }
}
