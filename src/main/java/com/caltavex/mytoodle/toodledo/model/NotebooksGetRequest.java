package com.caltavex.mytoodle.toodledo.model;

/**
 * This corresponds to the notes/get API
 */
public class NotebooksGetRequest {
	
	/**
	 * Every filter is boxed and starts null, so leaving one unset is distinct from passing 0.
	 */
	public String access_token;

	/** Specific note ID. terminates everything else (optional) */
	public Long id;
	/** # of notes. impacted by start. */
	public Integer num;
	/** If > 0, get notes modified after this unix timestamp UTC. If < 0, get notes modified within the last -X seconds. */
	public Long after;
	/** If > 0, get notes modified before this unix timestamp UTC. If < 0, get notes modified more than the last -X seconds ago. */
	public Long before;
	/** The position of notes in an ordered list to start with. */
	public Integer start;
}
