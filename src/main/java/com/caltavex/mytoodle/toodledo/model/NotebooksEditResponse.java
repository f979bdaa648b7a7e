package com.caltavex.mytoodle.toodledo.model;

import java.util.List;

/**
 * This corresponds to the notes/edit API 
 */
public class NotebooksEditResponse {
	
	/**
	 * toString labels this list "notebooks" although the field is named notes.
	 */
	public List<Notebook> notes;

	@Override
	public String toString() {
		return "NotebooksEditResponse [notebooks=" + notes + "]";
	}
}
