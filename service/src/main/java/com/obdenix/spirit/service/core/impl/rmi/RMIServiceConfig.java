/*
 * Reads the RMI server's host, port and service name from a properties resource on the context
 * class loader once, when the class initialises, and exposes them through getters.
 */
package com.obdenix.spirit.service.core.impl.rmi;

import com.obdenix.spirit.service.core.config.ServiceConfigException;

import java.io.InputStream;
import java.util.Properties;

public class RMIServiceConfig {

	/**
	 * Eager singleton, so a failed load aborts class initialisation and the first getInstance call
	 * fails.
	 */
	private static RMIServiceConfig instance = new RMIServiceConfig();
	
	private String host;
	private String port;
	private String serviceName;

	private RMIServiceConfig(){
		init();
	}
	
	protected static RMIServiceConfig getInstance(){
		return instance;
	}
	
	private void init() {
		InputStream is = null;
		Properties prop = new Properties();
		try {
			is = Thread.currentThread().getContextClassLoader().getResourceAsStream("com/obdenix/spirit/service/core/impl/rmi/rmiserver_config.properties");
			if(is == null){
				// This is caught just below, so a missing resource reaches the caller as code 0012
				// wrapping this 0011 exception.
				throw new ServiceConfigException("0011");
			}
			prop.load(is);
		} catch (Exception ex) {
			
			throw new ServiceConfigException("0012", ex);
		}
		// Any absent key leaves its field null.
		host = prop.getProperty("host");
		port = prop.getProperty("port");
		serviceName = prop.getProperty("serviceName");
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public String getServiceName() {
		return serviceName;
	}
}
