/*
 * Remote EJB home whose create call hands out a ServiceContext component.
 */
package com.obdenix.spirit.service.core.impl.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ServiceContextHome extends EJBHome {
    ServiceContext create() throws RemoteException, CreateException;
}
