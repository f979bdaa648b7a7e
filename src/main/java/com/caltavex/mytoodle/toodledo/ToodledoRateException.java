/*
 * ToodledoException subtype, kept separate so a caller can catch it alone.
 */
package com.caltavex.mytoodle.toodledo;

import com.caltavex.mytoodle.toodledo.model.ToodledoError;

public class ToodledoRateException extends ToodledoException {

	public ToodledoRateException(ToodledoError error) {
		super(error);
	}

}
