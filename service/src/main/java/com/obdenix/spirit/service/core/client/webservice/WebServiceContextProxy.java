/*
 * Sends each request to a SOAP endpoint through Apache Axis. StringConverter turns the request
 * into a string, which is sent as the only argument of the operation "call", and the string reply
 * is turned back into a response. The URL is the only state, and each request builds a new Service
 * and Call.
 */
package com.obdenix.spirit.service.core.client.webservice;

import com.obdenix.spirit.service.core.IServiceContext;
import com.obdenix.spirit.service.core.IServiceRequest;
import com.obdenix.spirit.service.core.IServiceResponse;
import com.obdenix.spirit.service.core.ServiceException;
import com.obdenix.spirit.service.core.client.ServiceClientException;
import com.obdenix.spirit.service.core.impl.webservice.StringConverter;

import java.net.URL;

import javax.xml.namespace.QName;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;

public class WebServiceContextProxy implements IServiceContext {
	private String url;

	/**
	 * 用于建立WEB SERVICE连接模式下的client端的一个接口桩
	 * 
	 * @param url
	 *            String
	 */
	public WebServiceContextProxy(String url) {
		this.url = url;
	}

	/**
	 * handleService
	 * 
	 * @param request
	 *            IServiceRequest
	 * @return IServiceResponse
	 * @throws ServiceException
	 */
	public IServiceResponse handleService(IServiceRequest request)
			throws ServiceException {
		try {
			Service service = new Service();
			Call call = (Call) service.createCall();
			call.setTargetEndpointAddress(new URL(this.url));
			// The namespace of the operation name is the endpoint URL itself.
			call.setOperationName(new QName(this.url, "call"));
			String strResp = (String) call.invoke(new Object[] { StringConverter
					.toString(request) });
			return StringConverter.getResponseFromString(strResp);
		} catch (Throwable ex) {
			ex.printStackTrace();
			throw new ServiceClientException("0007", ex);
		}
	}
}
