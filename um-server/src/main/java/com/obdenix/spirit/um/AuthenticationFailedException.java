package com.obdenix.spirit.um;

/**
 * Wrong password or security answers.
 */
public class AuthenticationFailedException extends UMException {

	private static final long serialVersionUID = 1L;

	public AuthenticationFailedException() {
		super();
	}
}
