/*
 * Keeps a one-to-one mapping between keys and values in two HashMaps, one per direction, which
 * every method updates together.
 */
package com.caltavex.mytoodle.adapter;

import java.util.HashMap;

public class BiMap<TKey, TValue> {
	HashMap<TKey, TValue> forward = new HashMap<TKey, TValue>();
	HashMap<TValue, TKey> backward = new HashMap<TValue, TKey>();

	/**
	 * Dropping the key's old pair and the value's old pair first keeps the mapping one-to-one;
	 * after put(a,1) and put(b,1), a is gone and 1 maps back to b.
	 */
	public void put(TKey key, TValue value) {
		removeKey(key);
		removeValue(value);

		forward.put(key, value);
		backward.put(value, key);
	}

	public TKey getKeyByValue(TValue value) {
		return backward.get(value);
	}

	public TValue getValueByKey(TKey key) {
		return forward.get(key);
	}
	
	public void removeKey(TKey key) {
		if (getValueByKey(key)!=null) backward.remove(getValueByKey(key));
		forward.remove(key);
	}

	public void removeValue(TValue value) {
		if (getKeyByValue(value)!=null) forward.remove(getKeyByValue(value));
		backward.remove(value);
	}
}
