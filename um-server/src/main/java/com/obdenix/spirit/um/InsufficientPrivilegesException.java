package com.obdenix.spirit.um;

/**
 * The session's user may not do this.
 */
public class InsufficientPrivilegesException extends UMException {

	private static final long serialVersionUID = 1L;

	public InsufficientPrivilegesException() {
		super();
	}
}
