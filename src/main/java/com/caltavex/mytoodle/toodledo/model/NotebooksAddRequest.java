package com.caltavex.mytoodle.toodledo.model;

import java.util.List;

/**
 * This corresponds to the notes/add API 
 */
public class NotebooksAddRequest {
	
	/**
	 * Uses the same Notebook type as NotebooksAddResponse, and both fields start null.
	 */
	public String access_token;
	public List<Notebook> notes;

}
