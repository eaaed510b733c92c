package com.nd.commplatform.request;

import java.util.HashMap;

/**
 * To avoid putting NULL object into HashMap
 */
public class NonNullMap<K,V> extends HashMap {
	/**
	 * Only put non-null key, no exception thrown if the argument key and/or value is null;
	 * a null value is stored as an empty string
	 */
	public V putNonNull(K key, V value){
		// Returns the previous value, cast to V. Plain put on this raw map still accepts nulls.
		if (null == key)
			return null;
		else if (null == value){
			return (V)put(key, "");
		}
		else
			return (V)put(key, value);
	}

}
