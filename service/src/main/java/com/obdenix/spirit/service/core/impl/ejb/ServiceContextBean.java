package com.obdenix.spirit.service.core.impl.ejb;

import com.obdenix.spirit.service.core.IServiceRequest;
import com.obdenix.spirit.service.core.IServiceResponse;

import java.util.concurrent.ExecutionException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Stateless session bean behind the remote view ServiceContext / ServiceContextHome: each request runs
 * as a ServiceTask on the ExecutorUtil pool against the local service context.
 */
public class ServiceContextBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	public void ejbCreate() {
	}

	public IServiceResponse handleService(IServiceRequest request) {
		try {
			return ExecutorUtil.getExecutorInstance().submit(new ServiceTask(request)).get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new EJBException(e);
		} catch (ExecutionException e) {
			throw new EJBException(e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
		}
	}

	public void testCall() {
	}

	public void setSessionContext(SessionContext sessionContext) {
	}

	public void ejbRemove() {
	}

	public void ejbActivate() {
	}

	public void ejbPassivate() {
	}
}
