/*
 * Sends a form entity to a URL and returns the reply text; HttpTransport implements it.
 */
package com.caltavex.mytoodle.toodledo;

import org.apache.http.HttpEntity;

import java.io.IOException;

public interface ToodledoTransport {

	public String send(String url, HttpEntity form) throws ToodledoException, IOException;

}
