package com.caltavex.mytoodle.toodledo;

import a.a.a.a.k_2;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builds a UTF-8 form entity from the public fields of an object; collections are serialized to JSON.
 */
public class FormEncoder {

	private static com.google.c.e encoder = new com.google.c.e();

	public static k_2 encode(Object obj) {
		List<a.a.a.a.k.m> pairs = new ArrayList<a.a.a.a.k.m>();
		// getFields returns public fields, inherited ones too, in no guaranteed order. Null fields
		// are left out of the form.
		for (Field field : obj.getClass().getFields()) {
			try {
				Object value = field.get(obj);
				if (value instanceof Collection<?>) pairs.add(new a.a.a.a.k.m(field.getName(), encoder
						.a(value)));
				else if (value != null) pairs.add(new a.a.a.a.k.m(field.getName(), String.valueOf(value)));
			} catch (IllegalAccessException ignore) {}
		}
		try {
			return new a.a.a.a.b.b.a_2(pairs, "UTF-8");
		} catch (UnsupportedEncodingException uee) {
			// Every Java platform must support UTF-8, so this is not expected at runtime.
			throw new IllegalStateException(uee);
		}
	}

}
