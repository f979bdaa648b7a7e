/*
 * ToodledoException subtype that a caller can handle on its own.
 */
package com.caltavex.mytoodle.toodledo;

import com.caltavex.mytoodle.toodledo.model.ToodledoError;

public class ToodledoNotFoundException extends ToodledoException {

	public ToodledoNotFoundException(ToodledoError error) {
		super(error);
	}

}
