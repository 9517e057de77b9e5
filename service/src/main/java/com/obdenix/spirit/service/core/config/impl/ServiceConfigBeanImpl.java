/*
 * Builds an IServiceConfigBean from one service XML element in its constructor, then only exposes
 * the parsed values. Attributes are trimmed, and property children become handler params. Global
 * interceptor and pointcut class names are placed before the service's own. The request and
 * response elements, and their first datalist children, become param-config arrays through
 * ServiceParamConfigBuilder.
 */
package com.obdenix.spirit.service.core.config.impl;

import com.obdenix.spirit.service.core.config.IServiceConfigBean;
import com.obdenix.spirit.service.core.config.IServiceParamConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * 服务配置文件中一个service元素的配置.
 */
public class ServiceConfigBeanImpl implements IServiceConfigBean {
	private String functionCode;
	private String functionName;
	private String serviceClass;
	private String loggerName;
	private Properties handlerParams = new Properties();
	private IServiceParamConfig[] paramConfigs;
	private IServiceParamConfig[] paramDataListConfigs;
	private IServiceParamConfig[] responseConfigs;
	private IServiceParamConfig[] responseDataListConfigs;
	private List<String> interceptorClasses = new ArrayList<String>();
	private List<String> pointCutClasses = new ArrayList<String>();

	/**
	 * @param service service元素
	 * @param interceptors 全局拦截器类名，排在本服务的拦截器之前
	 * @param pointCuts 全局切入点类名，排在本服务的切入点之前
	 */
	public ServiceConfigBeanImpl(Element service, List<String> interceptors, List<String> pointCuts) {
		// DOM getAttribute returns an empty string for a missing attribute, so trim never sees
		// null; a missing functioncode becomes an empty key.
		functionCode = service.getAttribute("functioncode").trim();
		functionName = service.getAttribute("name");
		serviceClass = service.getAttribute("class").trim();
		loggerName = service.getAttribute("logger").trim();
		// The logger name falls back to the handler class name when the logger attribute is absent
		// or blank.
		if (loggerName.length() == 0) {
			loggerName = serviceClass;
		}
		for (Element property : ServiceParamConfigBuilder.children(service, "property")) {
			handlerParams.setProperty(property.getAttribute("name"), property.getAttribute("value"));
		}
		// Globals come first: with global [A] and service [B] the list is [A, B], so A's
		// before-hooks run first and, with reversed after-hooks, its after-hooks run last.
		interceptorClasses.addAll(interceptors);
		interceptorClasses.addAll(classNames(service, "interceptor"));
		pointCutClasses.addAll(pointCuts);
		pointCutClasses.addAll(classNames(service, "pointcut"));
		// Only the first request and response children count. When either is missing, first
		// returns null and buildParams yields an empty array; first(null, ...) also returns null
		// because children ignores a null element.
		Element request = first(service, "request");
		Element response = first(service, "response");
		paramConfigs = ServiceParamConfigBuilder.buildParams(request);
		paramDataListConfigs = ServiceParamConfigBuilder.buildParams(first(request, "datalist"));
		responseConfigs = ServiceParamConfigBuilder.buildParams(response);
		responseDataListConfigs = ServiceParamConfigBuilder.buildParams(first(response, "datalist"));
	}

	/**
	 * element下直接的同名子元素的class属性.
	 */
	public static List<String> classNames(Element element, String tagName) {
		List<String> result = new ArrayList<String>();
		for (Element child : ServiceParamConfigBuilder.children(element, tagName)) {
			result.add(child.getAttribute("class").trim());
		}
		return result;
	}

	private static Element first(Element element, String tagName) {
		List<Element> children = ServiceParamConfigBuilder.children(element, tagName);
		return children.isEmpty() ? null : children.get(0);
	}

	public String getFunctionCode() {
		return functionCode;
	}

	public String getFunctionName() {
		return functionName;
	}

	public String getServiceClass() {
		return serviceClass;
	}

	public String getLoggerName() {
		return loggerName;
	}

	public Properties getHandlerParams() {
		return handlerParams;
	}

	public IServiceParamConfig[] getParamConfigs() {
		return paramConfigs;
	}

	public IServiceParamConfig[] getParamDataListConfigs() {
		return paramDataListConfigs;
	}

	public IServiceParamConfig[] getResponseConfigs() {
		return responseConfigs;
	}

	public IServiceParamConfig[] getResponseDataListConfigs() {
		return responseDataListConfigs;
	}

	public List<String> getInterceptorClasses() {
		return interceptorClasses;
	}

	public List<String> getPointCutClasses() {
		return pointCutClasses;
	}
}
