/*
 * Lets a handler written against the ds.core service interfaces run inside this framework. The
 * real handler is taken from a thread-local when the adapter is built. Each handle call wraps the
 * framework request in an anonymous ds.core request whose methods all forward to it. Callers must
 * put the real handler into HANDLER_CONTAINER on the same thread before constructing the adapter.
 */
package com.obdenix.spirit.service.core.impl.local;

import com.obdenix.base.common.BaseException;
import com.obdenix.base.enumsupport.IEnumItem;
import com.obdenix.ds.core.service.IServiceHandler;
import com.obdenix.spirit.service.core.AbstractServiceHandler;
import com.obdenix.spirit.service.core.IServiceCoreRequest;
import com.obdenix.spirit.service.core.IServiceResponse;
import com.obdenix.spirit.service.core.ServiceException;

import java.util.Collection;
import java.util.Map;

/**
 * 抽取接口的处理适配器
 */
public class HandlerAdapterImpl extends AbstractServiceHandler implements IHandlerAdapter {
    /**
     * 执行器容器
     */
    public static final ThreadLocal HANDLER_CONTAINER = new ThreadLocal();

    /**
     * Field initializers run before the constructor body, so this read of the current thread's
     * value comes first and the null check can test it; a handler set on another thread is not
     * seen.
     */
    private IServiceHandler realHandler = (IServiceHandler) HANDLER_CONTAINER.get();

    /**
     * The handler read at construction stays for the adapter's whole life, and later changes to
     * the thread-local do not affect it.
     */
    public HandlerAdapterImpl() {
        if (realHandler == null) throw new IllegalArgumentException("未设置实际执行器");
    }

    @Override
    public IServiceResponse handle(final IServiceCoreRequest request)
            throws BaseException {
        // The wrapper keeps no state of its own, so iteration, reset and enum lookups all act on
        // the underlying request and share its cursor.
        return realHandler.handle(new com.obdenix.ds.core.service.IServiceCoreRequest() {

            @Override
            public IEnumItem getEnumItem(String paramName)
                    throws ServiceException {
                return request.getEnumItem(paramName);
            }

            @Override
            public String getFunctionCode() {
                return request.getFunctionCode();
            }

            @Override
            public int getRecordCount() {
                return request.getRecordCount();
            }

            @Override
            public void resetIterator() {
                request.resetIterator();
            }

            @Override
            public Object getObject(String paramName) {
                return request.getObject(paramName);
            }

            @Override
            public String getString(String paramName) throws ServiceException {
                return request.getString(paramName);
            }

            @Override
            public Integer getInteger(String paramName) throws ServiceException {
                return request.getInteger(paramName);
            }

            @Override
            public Float getFloat(String paramName) throws ServiceException {
                return request.getFloat(paramName);
            }

            @Override
            public Double getDouble(String paramName) throws ServiceException {
                return request.getDouble(paramName);
            }

            @Override
            public Boolean getBoolean(String paramName) throws ServiceException {
                return request.getBoolean(paramName);
            }

            @Override
            public boolean contains(String paramName) {
                return request.contains(paramName);
            }

            @Override
            public Collection getParamNames() {
                return request.getParamNames();
            }

            @Override
            public Map getValueMap() {
                return request.getValueMap();
            }

            @Override
            public boolean hasNext() {
                return request.hasNext();
            }

            @Override
            public Object next() {
                return request.next();
            }

            // remove is forwarded too, so it behaves however the wrapped request does;
            // ServiceCoreRequestImpl, for one, rejects it.
            @Override
            public void remove() {
                request.remove();
            }
        });
    }
}
