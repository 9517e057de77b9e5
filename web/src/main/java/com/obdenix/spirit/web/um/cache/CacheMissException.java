package com.obdenix.spirit.web.um.cache;

import java.io.IOException;

/**
 * An exception thrown by {@link Cache} to signal no data loaded from the cache.
 * 
 */
public class CacheMissException extends IOException {
	/**
	 * Constructs an <code>CacheMissException</code> with detail message
	 * "Cache miss".
	 */
	public CacheMissException() {
		// Being an IOException, a miss is also caught by plain IOException handlers;
		// SimpleCachedLoader.load relies on this to treat any cache read failure as a miss.
		super("Cache miss");
	}

	/**
	 * Constructs an <code>CacheMissException</code> with the specified detail
	 * message. The detail message is stored in the exception and can be
	 * retrieved by the {@link Throwable#getMessage()} method.
	 * 
	 * @param message
	 *            The detail message
	 */
	public CacheMissException(String message) {
		super(message);
	}
}
