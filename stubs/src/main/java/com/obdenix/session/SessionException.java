// Stand-in for the maker's session library (com.obdenix.session): written from this project's callers.
package com.obdenix.session;

/**
 * Thrown when a session is used after it has been invalidated or has expired.
 */
public class SessionException extends Exception {

	private static final long serialVersionUID = 1L;

	public SessionException(String message) {
		super(message);
	}
}
