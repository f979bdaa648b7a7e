/*
 * Wraps a collection of saved searches; the field starts null until assigned, and toString prints
 * it.
 */
package com.caltavex.mytoodle.toodledo.model;

import java.util.Collection;

public class SavedSearchesGetResponse {
	public Collection<SavedSearch> searches = null;

	@Override public String toString(){
		return "SavedSearchesGetResponse{" + "searches=" + searches + '}';
	}
}
