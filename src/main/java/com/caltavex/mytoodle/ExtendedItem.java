package com.caltavex.mytoodle;

/**
 * A NamedItem with a saved search's bool and json, both stored exactly as given.
 */
public class ExtendedItem extends NamedItem{
	public String bool;
	public String json;

	public ExtendedItem(long id, String name, int count, String bool, String json) {
		super(id, name, count);
		this.bool = bool;
		this.json = json;
	}
	
}
