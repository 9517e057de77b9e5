/*
 * Wraps a business error enum item in an unchecked exception, so handlers can read the item back
 * through getExceptionEnum.
 */
package com.obdenix.base;

public class BusinessException extends RuntimeException {
	private AbstractBusinessExceptionEnum exceptionEnum;

	public BusinessException(final AbstractBusinessExceptionEnum exceptionEnum, final Throwable cause) {
		super(cause);

		this.exceptionEnum = exceptionEnum;
	}

	/**
	 * With no cause passed, getCause returns null unless initCause is called later.
	 */
	public BusinessException(final AbstractBusinessExceptionEnum exceptionEnum) {
		this.exceptionEnum = exceptionEnum;
	}

	public AbstractBusinessExceptionEnum getExceptionEnum() {
		return exceptionEnum;
	}
}
