/*
 * Holds one nullable unshared value; toString prints null when it is unset.
 */
package com.caltavex.mytoodle.toodledo.model;

public class RemoveMeResponse {
	public Long unshared;

    @Override
    public String toString() {
    	return "RemoveMeResponse{" +
    	"unshared=" + unshared +
    	'}';
    }
}
