package com.obdenix.spirit.service.core;

/**
 * 服务运行期异常.
 */
public class ServiceRuntimeException extends ServiceException {

	private static final long serialVersionUID = 1L;

	public ServiceRuntimeException(String errorCode) {
		super(errorCode);
	}

	public ServiceRuntimeException(String errorCode, Object[] errorMsgParams) {
		super(errorCode, errorMsgParams);
	}

	public ServiceRuntimeException(String errorCode, Throwable cause, Object[] errorMsgParams) {
		super(errorCode, cause, errorMsgParams);
	}
}
