/*
 * Sends a request through the client service context and returns the response. Both an
 * unsuccessful response and a ServiceException become a RightClientException with code "9999".
 */
package com.obdenix.spirit.right.client;

import com.obdenix.ds.core.service.IServiceRequest;
import com.obdenix.ds.core.service.IServiceResponse;
import com.obdenix.ds.core.service.ServiceException;
import com.obdenix.ds.core.service.client.ServiceContextClientFactory;
import com.obdenix.spirit.right.core.RightException;

/**
 * 调用服务的工具类，抛出的异常为权限服务客户端异常。
 */
public class CallServiceUtil {
	
	/**
	 * 调用服务。
	 * @param request	远程请求。
	 * @return			远程调用返回。
	 * @throws RightException	调用失败或返回不成功时抛出。
	 */
	public static IServiceResponse callService(IServiceRequest request) throws RightException{
		try{
			IServiceResponse response = ServiceContextClientFactory.getServiceContext().handleService(request);
			// On both failure paths the message parameters are the remote message first and the
			// remote code second.
			if(!response.isSuccess()){
				throw new RightClientException("9999", 
					new Object[]{response.getReturnMessage(), response.getReturnCode()});
			}
			return response;
		}
		catch(ServiceException se){
			throw new RightClientException("9999", 
				new Object[]{se.getErrorMsg(), se.getErrorCode()});
		}
	}

}
