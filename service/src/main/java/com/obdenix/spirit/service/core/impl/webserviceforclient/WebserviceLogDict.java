package com.obdenix.spirit.service.core.impl.webserviceforclient;

/**
 * @description: Webservice的常量
 *
 */
public class WebserviceLogDict {
	/** 记录webservice的日志名称 **/
	public static final String LOGGER_NAME = "WEBSERVICE";

}
