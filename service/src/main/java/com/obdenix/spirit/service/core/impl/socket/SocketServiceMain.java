/*
 * Starts the socket control server from an XML config, where a socketserver_config.xml at the
 * classpath root takes precedence over the packaged default.
 */
package com.obdenix.spirit.service.core.impl.socket;

import com.obdenix.base.control.server.ControlServer;
import com.obdenix.base.control.server.ServerConfig;

import java.net.URL;

public class SocketServiceMain {

	private static final String DEFAULT_CONFIG_FILE = "com/obdenix/spirit/service/core/impl/socket/socketserver_config.xml";
	
	
	public static void main(String[] args){
		
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		URL configUrl = loader.getResource("socketserver_config.xml");
		// The packaged default is tried only when the root resource is absent. If neither exists,
		// ServerConfig receives null.
		if(configUrl==null)configUrl = loader.getResource(DEFAULT_CONFIG_FILE);
		
		
		ServerConfig config = new ServerConfig(configUrl);
		
		ControlServer server = new ControlServer();
		
		server.startServer(config);
		
	}
	
}
