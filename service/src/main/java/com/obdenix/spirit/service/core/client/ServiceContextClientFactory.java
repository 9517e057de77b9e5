/*
 * Picks and caches the IServiceContext that client code calls, based on service.mode: local
 * returns the in-process context, while rmi and webservice build remote proxies. Each call reloads
 * the configuration and builds a key from the mode and its settings. The cached context is reused
 * while that key is unchanged. System properties override file values, and file values override
 * the built-in defaults.
 */
package com.obdenix.spirit.service.core.client;

import com.obdenix.spirit.service.core.IServiceContext;
import com.obdenix.spirit.service.core.client.rmi.RMIServiceContextProxy;
import com.obdenix.spirit.service.core.client.webservice.WebServiceContextProxy;
import com.obdenix.spirit.service.core.impl.local.ServiceContextFactory;

import java.io.InputStream;
import java.util.Properties;

/**
 * ServiceContext客户端工厂：按配置(service.mode: local、rmi、webservice)返回服务上下文.
 * 配置取自类路径根下的serviceclient_config.properties，没有时取本包的默认配置；
 * 同名的系统属性优先于配置文件.
 */
public class ServiceContextClientFactory {

	private static final String CONFIG_FILE = "serviceclient_config.properties";
	private static final String DEFAULT_CONFIG_FILE = "com/obdenix/spirit/service/core/client/serviceclient_config.properties";

	/**
	 * Key of the settings the cached context was built from; it is null until the first successful
	 * call, so that call always builds a context.
	 */
	private static String contextKey;
	private static IServiceContext context;

	/**
	 * 获取服务上下文，配置不变时返回同一对象.
	 */
	public synchronized static IServiceContext getServiceContext() throws ServiceClientException {
		// Configuration is reread on every call so changed system properties take effect; for
		// example, switching rmi.port from 1099 to 1100 yields a new key and so a new proxy.
		Properties config = loadConfig();
		String mode = get(config, "service.mode", "local");
		String key;
		if ("rmi".equalsIgnoreCase(mode)) {
			key = mode + "|" + get(config, "rmi.host", "localhost") + "|" + get(config, "rmi.port", "1099") + "|"
					+ get(config, "rmi.serviceName", "SpiritService") + "|" + get(config, "rmi.checkTime", "60000") + "|"
					+ get(config, "rmi.checkFlag", "false");
		} else if ("webservice".equalsIgnoreCase(mode)) {
			key = mode + "|" + get(config, "webservice.url", null);
		} else if ("local".equalsIgnoreCase(mode)) {
			key = mode;
		} else {
			// An unknown mode fails before the cache is touched, so any earlier context and key
			// stay in place.
			throw new ServiceClientException("0008", new Object[] { mode });
		}
		if (!key.equals(contextKey)) {
			if ("rmi".equalsIgnoreCase(mode)) {
				// A non-numeric rmi.checkTime throws NumberFormatException here, before contextKey
				// is updated, so the next call tries again.
				context = new RMIServiceContextProxy(get(config, "rmi.host", "localhost"), get(config, "rmi.port", "1099"),
						get(config, "rmi.serviceName", "SpiritService"), Integer.parseInt(get(config, "rmi.checkTime", "60000")),
						Boolean.parseBoolean(get(config, "rmi.checkFlag", "false")));
			} else if ("webservice".equalsIgnoreCase(mode)) {
				context = new WebServiceContextProxy(get(config, "webservice.url", null));
			} else {
				context = ServiceContextFactory.getInstance().getContext();
			}
			contextKey = key;
		}
		return context;
	}

	private static String get(Properties config, String name, String defaultValue) {
		// A system property wins over the file value, which wins over defaultValue; trimming
		// happens after the choice, so " rmi " resolves to "rmi".
		String value = System.getProperty(name, config.getProperty(name, defaultValue));
		return value == null ? null : value.trim();
	}

	private static Properties loadConfig() {
		Properties config = new Properties();
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = ServiceContextClientFactory.class.getClassLoader();
		}
		InputStream in = loader.getResourceAsStream(CONFIG_FILE);
		// A file at the classpath root replaces the packaged default entirely; the two are never
		// merged.
		if (in == null) {
			in = loader.getResourceAsStream(DEFAULT_CONFIG_FILE);
		}
		if (in != null) {
			try {
				try {
					config.load(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				throw new ServiceClientException("0011", e, new Object[] { CONFIG_FILE });
			}
		}
		return config;
	}
}
