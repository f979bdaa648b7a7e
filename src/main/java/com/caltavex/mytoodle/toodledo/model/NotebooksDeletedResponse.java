package com.caltavex.mytoodle.toodledo.model;

import java.util.Collection;

/**
 * This corresponds to the notebooks/deleted API
 */
public class NotebooksDeletedResponse {
	/**
	 * num is a separate count and, like notes, starts null.
	 */
	public Collection<Notebook> notes;
	public Integer num;
}
