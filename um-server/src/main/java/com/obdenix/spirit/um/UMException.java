package com.obdenix.spirit.um;

/**
 * Base of the exceptions of the user management (UM) API. The UM service names the exception
 * class in its fail response and the UM client throws the same class again.
 */
public class UMException extends Exception {

	private static final long serialVersionUID = 1L;

	public UMException() {
		super();
	}

	public UMException(String message) {
		super(message);
	}
}
