/*
 * Unchecked exception for an invalid external web service request, such as one lacking a function
 * code.
 */
package com.obdenix.spirit.service.core.impl.webserviceforclient;

/**
 * 外部客户端web service请求不合法.
 */
public class ServiceWebServiceClientException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ServiceWebServiceClientException(String message) {
		super(message);
	}
}
