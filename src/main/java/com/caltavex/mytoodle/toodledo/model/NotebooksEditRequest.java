package com.caltavex.mytoodle.toodledo.model;

import java.util.List;

/**
 * This corresponds to the notes/edit API 
 */
public class NotebooksEditRequest {
	
	/**
	 * Same shape as NotebooksAddRequest, and both fields start null.
	 */
	public String access_token;
	public List<Notebook> notes;
}
