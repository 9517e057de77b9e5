/*
 * Deprecated response in the old package. It extends the current SimpleServiceResponse and also
 * implements this package's IServiceResponse. Its static factories hide the parent's ones so that
 * callers get this subclass type; SUCCESS_CODE is inherited.
 */
package com.obdenix.ds.core.service;

/**
 * 功能说明:服务响应简单实现
 *
 */
@Deprecated
public class SimpleServiceResponse extends com.obdenix.spirit.service.core.SimpleServiceResponse implements IServiceResponse {

    private static final long serialVersionUID = 1L;

    protected SimpleServiceResponse(String returnCode, String returnMessage) {
        super(returnCode, returnMessage);
    }

    public static SimpleServiceResponse createSuccessResponse(String message) {
        return new SimpleServiceResponse(SUCCESS_CODE, message);
    }

    public static SimpleServiceResponse createFailResponse(String returnCode, String message) {
        return new SimpleServiceResponse(returnCode, message);
    }
}
