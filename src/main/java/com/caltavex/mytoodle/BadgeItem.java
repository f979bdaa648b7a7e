/*
 * Adds no state or behavior to SpinnerItem; only its type sets it apart.
 */
package com.caltavex.mytoodle;

/**
 * A SpinnerItem whose name the badge adapters replace with the count text.
 */
public class BadgeItem extends SpinnerItem {

	public BadgeItem(long id, String name) {
		super(id, name);
	}
}
