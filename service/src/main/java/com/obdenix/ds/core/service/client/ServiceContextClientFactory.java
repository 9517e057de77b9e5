/*
 * Deprecated bridge that lets older callers use the spirit service context through the old
 * interfaces. getServiceContext builds a proxy, and the proxy fetches a spirit context when it is
 * created. Each handleService call passes the request straight to that context. The spirit
 * response is then wrapped in an old-style IServiceResponse that forwards every method, so callers
 * see the live response rather than a snapshot.
 */
package com.obdenix.ds.core.service.client;

import com.obdenix.ds.core.service.IServiceContext;
import com.obdenix.ds.core.service.IServiceRequest;
import com.obdenix.ds.core.service.IServiceResponse;
import com.obdenix.spirit.service.core.ServiceException;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * ServiceContext客户端工厂，用于获取一个ServiceContext，
 * 并调用其中的服务
 *
 */
@Deprecated
public class ServiceContextClientFactory
{

  /**
   * Each call returns a new proxy, and each proxy gets its own spirit context. The lock only
   * serialises this construction, including the field initialiser's call to the spirit factory.
   */
  public synchronized static IServiceContext getServiceContext()
  {
    return new ServiceContextProxy();
  }

  private static class ServiceContextProxy implements IServiceContext
  {
    /**
     * Set once, when the proxy is created. All later requests through this proxy reuse this
     * context.
     */
    com.obdenix.spirit.service.core.IServiceContext realContext = com.obdenix.spirit.service.core.client.ServiceContextClientFactory.getServiceContext();

    public IServiceResponse handleService(final IServiceRequest request)
    {
      // The old request can be passed as-is because the old IServiceRequest extends the spirit
      // IServiceRequest.
      final com.obdenix.spirit.service.core.IServiceResponse response = realContext.handleService(request);
      // The wrapper holds only a reference to the spirit response. Every getter, setter and
      // iterator call below acts on that object, so state such as the iterator position or call
      // times is shared with it.
      return new IServiceResponse()
      {
        public String getSerialNo()
        {
          return response.getSerialNo();
        }

        public boolean isSuccess()
        {
          return response.isSuccess();
        }

        public String getReturnCode()
        {
          return response.getReturnCode();
        }

        public String getReturnMessage()
        {
          return response.getReturnMessage();
        }

        public boolean hasNext()
        {
          return response.hasNext();
        }

        public Object next()
        {
          return response.next();
        }

        public int getRecordCount()
        {
          return response.getRecordCount();
        }

        public void resetIterator()
        {
          // Rewinds the underlying response, so any other holder of that response sees the reset
          // as well.
          response.resetIterator();
        }

        public Date getCallStartTime()
        {
          return response.getCallStartTime();
        }

        public Date getCallEndTime()
        {
          return response.getCallEndTime();
        }

        public void setCallStartTime(Date startDate)
        {
          response.setCallStartTime(startDate);
        }

        public void setCallEndTime(Date endDate)
        {
          response.setCallEndTime(endDate);
        }

        public Object getObject(String paramName)
        {
          return response.getObject(paramName);
        }

        public String getString(String paramName) throws ServiceException
        {
          return response.getString(paramName);
        }

        public Integer getInteger(String paramName) throws ServiceException
        {
          return response.getInteger(paramName);
        }

        public Float getFloat(String paramName) throws ServiceException
        {
          return response.getFloat(paramName);
        }

        public Double getDouble(String paramName) throws ServiceException
        {
          return response.getDouble(paramName);
        }

        public Boolean getBoolean(String paramName) throws ServiceException
        {
          return response.getBoolean(paramName);
        }

        public boolean contains(String paramName)
        {
          return response.contains(paramName);
        }

        public Collection getParamNames()
        {
          return response.getParamNames();
        }

        public Map getValueMap()
        {
          return response.getValueMap();
        }

        // Delegates the Iterator's remove to the underlying response, whose own implementation
        // decides what it does.
        public void remove()
        {
          response.remove();
        }
      };
    }
  }
}
