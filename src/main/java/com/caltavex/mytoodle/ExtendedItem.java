package com.caltavex.mytoodle;

/**
 * A NamedItem with tags and notes, both stored exactly as given.
 */
public class ExtendedItem extends NamedItem{
	public String tags;
	public String notes;

	public ExtendedItem(long id, String name, int count, String tags, String notes) {
		super(id, name, count);
		this.tags = tags;
		this.notes = notes;
	}
	
}
