/*
 * A ListItem that adds a public badge string, left null by both constructors.
 */
package com.caltavex.mytoodle;

public class NamedItem extends ListItem {

	public String badge;

	public NamedItem(long id, String name, int count) {
		super(id, name, count);
	}

	public NamedItem(long id, String name) {
		super(id, name);
	}
}
