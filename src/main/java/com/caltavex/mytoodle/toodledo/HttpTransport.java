package com.caltavex.mytoodle.toodledo;

import a.a.a.a.k_2;
import a.a.a.a.s;

import com.caltavex.mytoodle.toodledo.model.ToodledoError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class HttpTransport implements ToodledoTransport {

	@Override
	public String send(String url, k_2 form) throws ToodledoException, IOException {
		a.a.a.a.b.c.h httppost = new a.a.a.a.b.c.h(url);
		httppost.a(form.d());
		httppost.a(form);
		s response = createClient().a(httppost);

		int code = response.a().b();
		// Any other code becomes errorCode 999. A 401 falls through, so its body is read and
		// returned.
		if (code != 200 && code != 401) {
			ToodledoError error = new ToodledoError();
			error.errorCode = 999;
			error.errorDesc = response.a().c();
			throw new ToodledoException(error);
		}

		InputStream is = null;
		if (response.b() != null) {
			is = response.b().f();
		}
		if (is == null) {
			throw new IllegalStateException();
		}

		BufferedReader r = new BufferedReader(new InputStreamReader(is));

		// Only the first line of the body is returned; an empty body gives null.
		String content = r.readLine();
		r.close();

		return content;
	}

	public a.a.a.a.b.j createClient() {
		a.a.a.a.b.j httpclient = new a.a.a.a.i.b.k();
		a.a.a.a.l.e httpParams = httpclient.a();
		a.a.a.a.l.c.c(httpParams, 30000); // 30 secs
		a.a.a.a.l.c.a(httpParams, 30000); // 30 secs
		a.a.a.a.e.a.a_2.a(httpParams, 30000L); // 30 secs
		return httpclient;
	}
}
