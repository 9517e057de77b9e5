/*
 * Service error identified by an error code. PropertiesBasedException resolves the message through
 * the three overrides here: the classpath path of the message file, the module code, and the
 * sub-module code. Every instance of this class and its subclasses reports the same module code.
 */
package com.obdenix.spirit.service.core;

import com.obdenix.base.common.PropertiesBasedException;

/**
 * 服务异常：错误码加错误信息，错误信息取自本类旁的service_error.properties.
 */
public class ServiceException extends PropertiesBasedException {

	private static final long serialVersionUID = 1L;

	public ServiceException(String errorCode) {
		super(errorCode);
	}

	public ServiceException(String errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public ServiceException(String errorCode, Object[] errorMsgParams) {
		super(errorCode, errorMsgParams);
	}

	public ServiceException(String errorCode, Throwable cause, Object[] errorMsgParams) {
		super(errorCode, cause, errorMsgParams);
	}

	@Override
	public String getPropertieFile() {
		// Path relative to the classpath root, not to this class.
		return "com/obdenix/spirit/service/core/service_error.properties";
	}

	@Override
	public String getModuleCode() {
		// The sub-module code below is empty.
		return "9999";
	}

	@Override
	public String getSubModuleCode() {
		return "";
	}
}
