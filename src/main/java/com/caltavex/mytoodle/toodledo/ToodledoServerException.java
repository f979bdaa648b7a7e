/*
 * Marker ToodledoException subtype that carries the given ToodledoError unchanged.
 */
package com.caltavex.mytoodle.toodledo;

import com.caltavex.mytoodle.toodledo.model.ToodledoError;

public class ToodledoServerException extends ToodledoException {

	public ToodledoServerException(ToodledoError error) {
		super(error);
	}

}
