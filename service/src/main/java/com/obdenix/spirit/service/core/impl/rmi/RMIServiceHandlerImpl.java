/*
 * RMI server object that passes each remote request to the context from ServiceContextFactory and
 * returns that context's response.
 */
package com.obdenix.spirit.service.core.impl.rmi;

import com.obdenix.spirit.service.core.IServiceRequest;
import com.obdenix.spirit.service.core.IServiceResponse;
import com.obdenix.spirit.service.core.impl.local.ServiceContextFactory;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class RMIServiceHandlerImpl extends UnicastRemoteObject implements IRMIServiceHandler  {

	public RMIServiceHandlerImpl() throws RemoteException{
		// UnicastRemoteObject's constructor exports this object for remote calls, which is why it
		// can throw RemoteException.
		super();
	}
	@Override
	public IServiceResponse handleService(IServiceRequest request)	throws RemoteException {
		return ServiceContextFactory.getInstance().getContext().handleService(request);
	}
	
	@Override
	public void testCall() throws RemoteException{}
}
