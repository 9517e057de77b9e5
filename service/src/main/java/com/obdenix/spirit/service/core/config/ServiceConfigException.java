/*
 * Configuration-time exception of the service core, raised when service XML cannot be read or a
 * param element is invalid; its error codes resolve against the config_error.properties table
 * named in getPropertieFile.
 */
package com.obdenix.spirit.service.core.config;

import com.obdenix.spirit.service.core.ServiceException;

/**
 * 服务配置异常，错误信息取自本类旁的config_error.properties.
 */
public class ServiceConfigException extends ServiceException {

	private static final long serialVersionUID = 1L;

	public ServiceConfigException(String errorCode) {
		super(errorCode);
	}

	public ServiceConfigException(String errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public ServiceConfigException(String errorCode, Object[] errorMsgParams) {
		super(errorCode, errorMsgParams);
	}

	public ServiceConfigException(String errorCode, Throwable cause, Object[] errorMsgParams) {
		super(errorCode, cause, errorMsgParams);
	}

	@Override
	public String getPropertieFile() {
		return "com/obdenix/spirit/service/core/config/config_error.properties";
	}
}
