/*
 * ServiceException subclass offering only the code-and-parameters constructor, with no behaviour
 * of its own.
 */
package com.obdenix.spirit.service.core;

/**
 * 服务运行期异常.
 */
public class ServiceRuntimeException extends ServiceException {

	private static final long serialVersionUID = 1L;

	public ServiceRuntimeException(String errorCode, Object[] errorMsgParams) {
		super(errorCode, errorMsgParams);
	}
}
