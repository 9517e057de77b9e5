package com.obdenix.spirit.um;

/**
 * No user with the given id or name.
 */
public class NoSuchUserException extends UMException {

	private static final long serialVersionUID = 1L;

	public NoSuchUserException() {
		super();
	}

	public NoSuchUserException(String message) {
		super(message);
	}
}
