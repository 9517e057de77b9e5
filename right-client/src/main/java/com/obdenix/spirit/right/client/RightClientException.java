/*
 * Right-service client exception. Its four constructors pass straight to RightException and differ
 * only in whether a cause and message parameters are given.
 */
package com.obdenix.spirit.right.client;

import com.obdenix.spirit.right.core.RightException;

/**
 * 权限服务客户端相关的异常。
 */
@SuppressWarnings("serial")
public class RightClientException extends RightException{

	public RightClientException(String errorCode) {
		super(errorCode);
	}

	public RightClientException(String errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public RightClientException(String errorCode, Object[] errorMsgParams) {
		super(errorCode, errorMsgParams);
	}

	public RightClientException(String errorCode, Throwable cause, Object[] errorMsgParams) {
		super(errorCode, cause, errorMsgParams);
	}

	@Override
	public String getPropertieFile() {
		// Names the classpath properties resource that this exception supplies to RightException
		// for its error codes.
		return "com/obdenix/spirit/right/client/client.errorcode.properties";
	}

}
