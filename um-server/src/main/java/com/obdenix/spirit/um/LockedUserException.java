package com.obdenix.spirit.um;

/**
 * The user is locked.
 */
public class LockedUserException extends UMException {

	private static final long serialVersionUID = 1L;

	public LockedUserException() {
		super();
	}
}
