/*
 * Lazily builds one shared holder of a fixed thread pool and submits ServiceTask callables to it,
 * handing back a Future for each service response.
 */
package com.obdenix.spirit.service.core.impl.ejb;

import com.obdenix.spirit.service.core.IServiceResponse;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ExecutorUtil {
    private static volatile ExecutorUtil executorUtil = null;
    private ExecutorService executorService;

    private ExecutorUtil() {
        init();
    }

    public static ExecutorUtil getExecutorInstance() {
        // The second null check inside the lock lets only one of two racing threads create the
        // instance, and volatile makes the finished object visible to the others.
        if (executorUtil == null) {
            synchronized (ExecutorUtil.class) {
                if (executorUtil == null) {
                    executorUtil = new ExecutorUtil();
                }
            }
        }
        return executorUtil;
    }

    private void init() {
        // One worker per available processor, and further tasks queue until a worker frees up.
        executorService = Executors.newFixedThreadPool(
                Runtime.getRuntime().availableProcessors());

    }

    public Future<IServiceResponse> submit(ServiceTask serviceTask) {
        return executorService.submit(serviceTask);
    }
}
