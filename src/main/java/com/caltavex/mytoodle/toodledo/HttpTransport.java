/*
 * Posts one form to a URL and returns the first line of the response body. Each call builds a new
 * DefaultHttpClient with 30-second limits. Any status other than 200 or 401 becomes a
 * ToodledoException with HTTP_ERROR and the reason phrase. A 401 body is returned like a 200 body.
 */
package com.caltavex.mytoodle.toodledo;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

import com.caltavex.mytoodle.toodledo.model.ToodledoError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class HttpTransport implements ToodledoTransport {

	@Override
	public String send(String url, HttpEntity form) throws ToodledoException, IOException {
		org.apache.http.client.methods.HttpPost httppost = new org.apache.http.client.methods.HttpPost(url);
		httppost.setHeader(form.getContentType());
		httppost.setEntity(form);
		HttpResponse response = createClient().execute(httppost);

		int code = response.getStatusLine().getStatusCode();
		// 401 is let through so its body reaches the caller. A 500, for example, is thrown here
		// instead.
		if (code != 200 && code != 401) {
			ToodledoError error = new ToodledoError();
			error.errorCode = ToodledoError.HTTP_ERROR;
			error.errorDesc = response.getStatusLine().getReasonPhrase();
			throw new ToodledoException(error);
		}

		InputStream is = null;
		if (response.getEntity() != null) {
			is = response.getEntity().getContent();
		}
		// A response with no entity or no content stream fails with IllegalStateException.
		if (is == null) {
			throw new IllegalStateException();
		}

		BufferedReader r = new BufferedReader(new InputStreamReader(is));

		String content;
		try {
			// Only the first line is read, so a multi-line reply comes back cut short.
			content = r.readLine();
		} finally {
			r.close();
		}

		return content;
	}

	/**
	 * The three 30-second limits cover the connect, socket reads and the wait for a pooled
	 * connection.
	 */
	public org.apache.http.client.HttpClient createClient() {
		org.apache.http.client.HttpClient httpclient = new org.apache.http.impl.client.DefaultHttpClient();
		org.apache.http.params.HttpParams httpParams = httpclient.getParams();
		org.apache.http.params.HttpConnectionParams.setConnectionTimeout(httpParams, 30000); // 30 secs
		org.apache.http.params.HttpConnectionParams.setSoTimeout(httpParams, 30000); // 30 secs
		org.apache.http.conn.params.ConnManagerParams.setTimeout(httpParams, 30000L); // 30 secs
		return httpclient;
	}
}
