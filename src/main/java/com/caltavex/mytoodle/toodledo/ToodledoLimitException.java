/*
 * Marker ToodledoException subtype that passes its ToodledoError to the base.
 */
package com.caltavex.mytoodle.toodledo;

import com.caltavex.mytoodle.toodledo.model.ToodledoError;

public class ToodledoLimitException extends ToodledoException {

	public ToodledoLimitException(ToodledoError error) {
		super(error);
	}

}
