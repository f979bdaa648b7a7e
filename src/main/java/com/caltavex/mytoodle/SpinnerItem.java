/*
 * The three-argument form sets label after the super constructor has run, overriding any label set
 * there.
 */
package com.caltavex.mytoodle;

/**
 * A NamedItem whose shown label may differ from its stored name.
 */
public class SpinnerItem extends NamedItem {

	public SpinnerItem(long id, String name) {
		super(id, name);
	}

	public SpinnerItem(long id, String name, String label) {
		super(id, name);
		this.label = label;
	}
}
