package com.caltavex.mytoodle.toodledo;

import a.a.a.a.k_2;

import java.io.IOException;

/**
 * Implementations post the form to url and return the response text.
 */
public interface ToodledoTransport {

	public String send(String url, k_2 form) throws ToodledoException, IOException;

}
