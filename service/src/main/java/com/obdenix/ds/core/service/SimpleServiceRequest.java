/*
 * Deprecated request type that adds nothing of its own; it relies entirely on the spirit parent
 * class.
 */
package com.obdenix.ds.core.service;

/**
 * 功能说明:服务请求简单实现
 *
 */
@Deprecated
public class SimpleServiceRequest extends com.obdenix.spirit.service.core.SimpleServiceRequest implements IServiceRequest {

    public SimpleServiceRequest(String functionCode) {
        super(functionCode);
    }
}
