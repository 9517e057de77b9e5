/*
 * Remote EJB component interface through which a client sends a service request and gets its
 * response, and every call may throw RemoteException.
 */
package com.obdenix.spirit.service.core.impl.ejb;

import com.obdenix.spirit.service.core.IServiceRequest;
import com.obdenix.spirit.service.core.IServiceResponse;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ServiceContext extends EJBObject {
    IServiceResponse handleService(IServiceRequest request) throws RemoteException;

    void testCall() throws RemoteException;
}
