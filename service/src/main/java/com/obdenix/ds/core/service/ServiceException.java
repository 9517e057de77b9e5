/*
 * Deprecated subclass kept in the old package; it forwards three of its parent's constructors
 * unchanged and offers no constructor taking only an error code.
 */
package com.obdenix.ds.core.service;

/**
 * 服务异常.
 */
@Deprecated
public class ServiceException extends com.obdenix.spirit.service.core.ServiceException {

    private static final long serialVersionUID = 1L;

    public ServiceException(String errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public ServiceException(String errorCode, Object[] errorMsgParams) {
        super(errorCode, errorMsgParams);
    }

    public ServiceException(String errorCode, Throwable cause, Object[] errorMsgParams) {
        super(errorCode, cause, errorMsgParams);
    }
}
