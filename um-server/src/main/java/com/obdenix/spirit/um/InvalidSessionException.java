package com.obdenix.spirit.um;

/**
 * The session is invalid, expired or belongs to a locked user.
 */
public class InvalidSessionException extends UMException {

	private static final long serialVersionUID = 1L;

	public InvalidSessionException() {
		super();
	}
}
