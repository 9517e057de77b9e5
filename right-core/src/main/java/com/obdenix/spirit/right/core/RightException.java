/*
 * Abstract base for this module's errors: it passes an error code, an optional cause and message
 * parameters to the properties-based parent, and reports module code "SP" with sub-module code
 * "RI".
 */
package com.obdenix.spirit.right.core;

import com.obdenix.base.common.PropertiesBasedException;

public abstract class RightException extends PropertiesBasedException {
	public RightException(String errorCode) {
		super(errorCode);
	}
	public RightException(String errorCode, Throwable cause) {
		super(errorCode, cause);
	}
	public RightException(String errorCode, Object[] errorMsgParams) {
		super(errorCode, errorMsgParams);
	}
	public RightException(String errorCode, Throwable cause,
			Object[] errorMsgParams) {
		super(errorCode, cause, errorMsgParams);
	}
	public String getModuleCode()
	{
		return "SP";
	}
	public String getSubModuleCode()
	{
		return "RI";
	}
}
