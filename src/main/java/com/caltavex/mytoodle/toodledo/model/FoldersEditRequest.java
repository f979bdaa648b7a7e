package com.caltavex.mytoodle.toodledo.model;

/**
 * This corresponds to the folders/edit API
 */
public class FoldersEditRequest {
	
	/**
	 * All fields are boxed and start null, so an unset value stays distinct from 0.
	 */
	public String access_token;
	/** The ID of the folder being edited. */
	public Long id;
	/** The name to set */
	public String name;
	/** The private flag: 0 = public 1 = private */
	public Integer privat;
	/** The archive flag 0 = unarchive 1 = archive */
	public Integer archived;
}
