package com.caltavex.mytoodle.toodledo.model;

public class Notebook {
	
	/**
	 * Every field starts non-null (0L, 0 or ""), so an unset id or ref reads as 0. errorCode is a
	 * primitive int, unlike the Integer in IdOrError.
	 */
	public Long id = 0L;
    /** Title/subject of the note */
    public String title = "";
    /** The ID of the folder this note is in */
    public Long folder = 0L;
    /** A timestamp of when the note was last modified. */
    public Long modified = 0L; 
    /** A timestamp of when the note was added. */
    public Long added = 0L;
    /** Private flag. 0 = public 1 = private */
    public Integer privat = 0;
    /** The text of this note */
    public String text = "";
    
    /** An error code related to this entry of the note or 0 if successful. (integer) */
	public int errorCode = 0;
	/** An error message related to this entry of the note. (string) */
	public String errorDesc = "";
	
	/** The client reference passed for this note. */
	public Long ref = 0L;
  
}
