/*
 * Marker subtype of ToodledoException; callers can catch it on its own.
 */
package com.caltavex.mytoodle.toodledo;

import com.caltavex.mytoodle.toodledo.model.ToodledoError;

public class ToodledoConflictException extends ToodledoException {

	public ToodledoConflictException(ToodledoError error) {
		super(error);
	}

}
