/*
 * Error type for this server module: an error code with an optional cause and optional message
 * parameters. getPropertieFile returns the classpath path of the module's error-code properties
 * resource, and the handlers here throw codes 0001, 0002, 0003 and 0005.
 */
package com.obdenix.spirit.right.server;

import com.obdenix.spirit.right.core.RightException;

/**
 * 权限服务端异常
 * 
 *
 */
public class RightServerException extends RightException {

	public RightServerException(String errorCode) {
		super(errorCode);
	}

	public RightServerException(String errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public RightServerException(String errorCode, Object[] errorMsgParams) {
		super(errorCode, errorMsgParams);
	}

	public RightServerException(String errorCode, Throwable cause,
			Object[] errorMsgParams) {
		super(errorCode, cause, errorMsgParams);
	}

	@Override
	public String getPropertieFile() {
		return "com/obdenix/spirit/right/server/right.server.errorcode.properties";
	}

}
