/*
 * Describes one configured service: its function code and name, handler class and logger name, and
 * the properties injected into the handler. It also holds four param-config arrays (request
 * fields, request record fields, response fields, response record fields) and the interceptor and
 * point-cut class names in their calling order.
 */
package com.obdenix.spirit.service.core.config;

import java.util.List;
import java.util.Properties;

/**
 * 一个服务的配置：功能编号、名称、处理类、参数及响应定义、拦截器及切入点.
 */
public interface IServiceConfigBean {

	String getFunctionCode();

	String getFunctionName();

	/**
	 * @return 服务处理类名
	 */
	String getServiceClass();

	/**
	 * @return 日志名称
	 */
	String getLoggerName();

	/**
	 * @return 注入服务处理类的参数
	 */
	Properties getHandlerParams();

	IServiceParamConfig[] getParamConfigs();

	IServiceParamConfig[] getParamDataListConfigs();

	IServiceParamConfig[] getResponseConfigs();

	IServiceParamConfig[] getResponseDataListConfigs();

	/**
	 * @return IServiceContextInterceptor类名
	 */
	List<String> getInterceptorClasses();

	/**
	 * @return IPointCut类名
	 */
	List<String> getPointCutClasses();
}
