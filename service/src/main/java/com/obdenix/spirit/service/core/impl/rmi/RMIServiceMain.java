/*
 * Starts the RMI service: it reads the configured host, port and name, creates a registry in this
 * JVM on that port, and binds a new handler under an rmi URL.
 */
package com.obdenix.spirit.service.core.impl.rmi;

import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;

/**
 *服务RMI启动及初始化功能实现
 *读取rmiserver_config.properties
 *
 */
public class RMIServiceMain {

	public static void init() throws Exception{
		try {
			RMIServiceConfig serviceConfig = RMIServiceConfig.getInstance();
			IRMIServiceHandler rmiServiceHandler = new RMIServiceHandlerImpl();
			// The registry must exist before rebind, and a non-numeric port throws
			// NumberFormatException here.
			LocateRegistry.createRegistry(Integer.parseInt(serviceConfig.getPort()));
			Naming.rebind("rmi://" + serviceConfig.getHost() + ":" + serviceConfig.getPort()+ "/" + serviceConfig.getServiceName(), rmiServiceHandler);
			System.out.println("Service Start!");
		} catch (Exception e) {
			throw e;
		}
	}

	public static void main(String[] args) throws Exception {
		init();
	}
	
}
