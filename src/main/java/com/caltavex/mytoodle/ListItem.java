/*
 * Plain holder for a list or spinner row; both constructors set value equal to id and label equal
 * to name, with order 0 unless given.
 */
package com.caltavex.mytoodle;

/**
 * A row of a spinner or list: id (value is the same number), name, order, and the label that
 * toString shows. Adapters with badges overwrite name with the count text, so the label stays.
 */
public class ListItem {
	public long id;
	public long value;
	public String name;
	public String label;
	public int order;

	public ListItem(long id, String name) {
		this(id, name, 0);
	}

	public ListItem(long id, String name, int order) {
		this.id = id;
		this.value = id;
		this.name = name;
		this.label = name;
		this.order = order;
	}

	@Override
	public String toString() {
		return label;
	}
}
