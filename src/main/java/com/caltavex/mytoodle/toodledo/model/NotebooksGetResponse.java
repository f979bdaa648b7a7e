/*
 * Carries the notes/get result as a TasksGetResponseHeader and the notes; toString prints both,
 * showing null when unset.
 */
package com.caltavex.mytoodle.toodledo.model;

import java.util.Collection;

/**
 * This corresponds to the notes/get API
 */
public class NotebooksGetResponse {
	
	public TasksGetResponseHeader header;
	
	public Collection<Notebook> notes;

	@Override
	public String toString() {
		return "NotebooksGetResponse [header=" + header + ", notes=" + notes + "]";
	}
}
