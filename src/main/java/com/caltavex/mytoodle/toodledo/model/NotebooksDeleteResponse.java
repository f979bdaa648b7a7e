package com.caltavex.mytoodle.toodledo.model;

import java.util.List;

/**
 * This corresponds to the notebooks/delete API 
 */
public class NotebooksDeleteResponse {
	
	/**
	 * Holds one IdOrError per entry, and errorCode 0 there marks success.
	 */
	public List<IdOrError> notes;
}
