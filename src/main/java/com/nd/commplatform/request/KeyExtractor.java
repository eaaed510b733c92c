/*
 * Defines how an item yields the text key used for indexing.
 */
package com.nd.commplatform.request;

public interface KeyExtractor<T> {
	
	String extractKey(T item);

}
