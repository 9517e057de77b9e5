package com.obdenix.spirit.service.core.client;

import com.obdenix.spirit.service.core.ServiceException;

/**
 * 服务客户端异常，错误信息取自本类旁的client_error.properties.
 */
public class ServiceClientException extends ServiceException {

	private static final long serialVersionUID = 1L;

	public ServiceClientException(String errorCode) {
		super(errorCode);
	}

	public ServiceClientException(String errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public ServiceClientException(String errorCode, Object[] errorMsgParams) {
		super(errorCode, errorMsgParams);
	}

	public ServiceClientException(String errorCode, Throwable cause, Object[] errorMsgParams) {
		super(errorCode, cause, errorMsgParams);
	}

	@Override
	public String getPropertieFile() {
		return "com/obdenix/spirit/service/core/client/client_error.properties";
	}
}
