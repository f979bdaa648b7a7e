/*
 * Turns a request object's public fields into a UTF-8 URL-encoded form body for the Toodledo
 * calls.
 */
package com.caltavex.mytoodle.toodledo;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builds a UTF-8 form entity from the public fields of an object; collections are serialized to JSON.
 */
public class FormEncoder {

	private static com.google.gson.Gson encoder = new com.google.gson.Gson();

	public static HttpEntity encode(Object obj) {
		List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		// getFields covers public fields only, inherited ones included. Null values are left out,
		// collections are sent as JSON text, and any other value goes through String.valueOf.
		for (Field field : obj.getClass().getFields()) {
			try {
				Object value = field.get(obj);
				if (value instanceof Collection<?>) pairs.add(new BasicNameValuePair(field.getName(), encoder
						.toJson(value)));
				else if (value != null) pairs.add(new BasicNameValuePair(field.getName(), String.valueOf(value)));
			} catch (IllegalAccessException ignore) {}
		}
		try {
			return new UrlEncodedFormEntity(pairs, "UTF-8");
		} catch (UnsupportedEncodingException uee) {
			// UTF-8 is always supported, so this line should never be reached.
			throw new IllegalStateException(uee);
		}
	}

}
