/*
 * Remote contract through which RMI clients pass a service request and receive a response, plus a
 * no-argument testCall returning nothing.
 */
package com.obdenix.spirit.service.core.impl.rmi;

import com.obdenix.spirit.service.core.IServiceRequest;
import com.obdenix.spirit.service.core.IServiceResponse;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 *用来处理RMI客户请求的接口
 */
public interface IRMIServiceHandler extends Remote {
	public IServiceResponse handleService(IServiceRequest request) throws RemoteException;
	public void testCall() throws RemoteException;
}
