/*
 * Wraps the collaborators/get result; toString shows each element through Collaborator's own
 * toString.
 */
package com.caltavex.mytoodle.toodledo.model;

import java.util.Collection;

public class CollaboratorsGetResponse {
	
	public Collection<Collaborator> collaborators;

	@Override
	public String toString() {
		return "CollaboratorsGetResponse{" +
		"collaborators=" + collaborators +
		'}';
	}
}
