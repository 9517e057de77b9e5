/*
 * Parses a string into a service request, handles it through the client-side service context, and
 * converts the response back into a string tagged with the request's function code.
 */
package com.obdenix.spirit.service.core.impl.webservice;

import com.obdenix.spirit.service.core.IServiceRequest;
import com.obdenix.spirit.service.core.IServiceResponse;
import com.obdenix.spirit.service.core.client.ServiceContextClientFactory;

public class WebServiceCallHelper {

	public static String callService(String request){
		// Conversion or handling failures propagate to the caller unhandled.
		IServiceRequest req = StringConverter.getRequestFromString(request);
		String functionCode = req.getFunctionCode();
		IServiceResponse resp = ServiceContextClientFactory.getServiceContext().handleService(req);
		return StringConverter.toString(functionCode, resp);
	}
	
	
}
