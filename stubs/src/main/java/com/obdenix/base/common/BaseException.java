// Stand-in for the maker's base library (com.obdenix.base.common): written from this project's callers.
package com.obdenix.base.common;

/**
 * Unchecked exception carrying an error code and the parameters of its message.
 */
public class BaseException extends RuntimeException {
	private final String errorCode;
	private final Object[] errorMsgParams;

	public BaseException(String errorCode) {
		this(errorCode, null, null);
	}

	public BaseException(String errorCode, Throwable cause) {
		this(errorCode, cause, null);
	}

	public BaseException(String errorCode, Object[] errorMsgParams) {
		this(errorCode, null, errorMsgParams);
	}

	public BaseException(String errorCode, Throwable cause, Object[] errorMsgParams) {
		super(errorCode, cause);
		this.errorCode = errorCode;
		this.errorMsgParams = errorMsgParams;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public Object[] getErrorMsgParams() {
		return errorMsgParams;
	}

	/** The message text; here the code itself, subclasses look it up. */
	public String getErrorMsg() {
		return errorCode;
	}
}
