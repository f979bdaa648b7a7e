/*
 * Holds a single Long shared value, null until assigned, and prints it.
 */
package com.caltavex.mytoodle.toodledo.model;

public class ShareResponse {
	public Long shared;

	@Override public String toString(){
		return "ShareResponse{" + "shared=" + shared + '}';
	}
}
