package com.obdenix.spirit.um;

/**
 * Another user has this user name.
 */
public class UserNameConflictException extends UMException {

	private static final long serialVersionUID = 1L;

	public UserNameConflictException() {
		super();
	}

	public UserNameConflictException(String message) {
		super(message);
	}
}
