/*
 * The location syncer catches this and deletes the local row.
 */
package com.caltavex.mytoodle.toodledo;

import com.caltavex.mytoodle.toodledo.model.ToodledoError;

public class ToodledoInvalidException extends ToodledoException {

	public ToodledoInvalidException(ToodledoError error) {
		super(error);
	}

}
