/*
 * Checked exception that holds a ToodledoError; it has no message or cause, so details come only
 * from getError().
 */
package com.caltavex.mytoodle.toodledo;

import com.caltavex.mytoodle.toodledo.model.ToodledoError;

public class ToodledoException extends Exception {

	private ToodledoError error;

	public ToodledoException(ToodledoError error) {
		super();
		this.error = error;
	}

	public ToodledoError getError() {
		return error;
	}

}
