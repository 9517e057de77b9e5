/*
 * Eagerly created singleton that owns one local service context and exposes it together with that
 * context's service configuration map.
 */
package com.obdenix.spirit.service.core.impl.local;

import com.obdenix.spirit.service.core.IServiceContext;
import com.obdenix.spirit.service.core.config.IServiceConfigBean;

import java.util.Map;

public class ServiceContextFactory {
	private static ServiceContextFactory instance = new ServiceContextFactory();
	private ServiceContextLocalImpl context = new ServiceContextLocalImpl();
	
	private ServiceContextFactory(){
	}
	
	public static ServiceContextFactory getInstance(){
		return instance;
	}
	
	/**
	 * 获取服务容器
	 * @return servicecontext
	 */
	public IServiceContext getContext(){
		return context;
	}
	
	public Map<String, IServiceConfigBean> getConfigMap(){
		// Returns the context's own field, so callers read the same map the context uses.
		return context.configMap;
	}
}
