/*
 * Logger module error, with codes 0001 (a logger could not be created) and 0002 (base
 * configuration failed). Messages come from the properties file named below, under module code 70
 * and submodule 03.
 */
package com.obdenix.spirit.logger;

import com.obdenix.base.common.PropertiesBasedException;

public class LoggerException extends PropertiesBasedException{
	public String getPropertieFile(){
		return "com/obdenix/spirit/logger/logger_errorcode.properties";
	}
	public String getModuleCode(){
		return "70";
	}
	public String getSubModuleCode(){
		return "03";
	}

	public LoggerException(String errorCode) {
		super(errorCode);
	}

	public LoggerException(String errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public LoggerException(String errorCode, Throwable cause,
			Object[] errorMsgParams) {
		super(errorCode, cause, errorMsgParams);
	}

	public LoggerException(String errorCode, Object[] errorMsgParams) {
		super(errorCode, errorMsgParams);
	}
}
