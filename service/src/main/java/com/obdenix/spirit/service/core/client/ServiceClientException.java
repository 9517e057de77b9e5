/*
 * Client-side service exception whose messages are looked up by error code in a properties file
 * beside this class; extending the older ServiceException lets callers that catch that older type
 * also catch these failures.
 */
package com.obdenix.spirit.service.core.client;

/**
 * 服务客户端异常，错误信息取自本类旁的client_error.properties.
 * 继承旧接口的ServiceException，旧客户端（如权限客户端）按旧类型捕获传输失败.
 */
public class ServiceClientException extends com.obdenix.ds.core.service.ServiceException {

	private static final long serialVersionUID = 1L;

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
