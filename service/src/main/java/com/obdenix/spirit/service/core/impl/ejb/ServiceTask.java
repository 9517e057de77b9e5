/*
 * Wraps one service request as a Callable so ExecutorUtil can run it on its pool, and call hands
 * the request to the local context from ServiceContextFactory.
 */
package com.obdenix.spirit.service.core.impl.ejb;

import com.obdenix.spirit.service.core.IServiceRequest;
import com.obdenix.spirit.service.core.IServiceResponse;
import com.obdenix.spirit.service.core.impl.local.ServiceContextFactory;

import java.util.concurrent.Callable;

public class ServiceTask implements Callable<IServiceResponse> {
    private IServiceRequest request;

    /**
     * Leaves request unset, so call passes null to handleService.
     */
    public ServiceTask() {
    }

    public ServiceTask(IServiceRequest request) {
        this.request = request;
    }

    @Override
    public IServiceResponse call() throws Exception {
        return ServiceContextFactory.getInstance().getContext().handleService(request);
    }
}
