package com.caltavex.mytoodle.toodledo.model;

/**
 * id is a primitive that defaults to 0, while ref may stay null.
 */
public class IdOrError {
	/** The Toodledo RowID of the note (integer) */
	public long id = 0;
	/** The client reference passed for this note. */
	public Long ref;
	/** An error code related to this entry of the note or 0 if successful. (integer) */
	public Integer errorCode = 0;
	/** An error message related to this entry of the note. (string) */
	public String errorDesc;
}
