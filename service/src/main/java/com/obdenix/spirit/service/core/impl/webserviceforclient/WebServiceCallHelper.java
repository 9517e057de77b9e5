/*
 * Web-service entry that converts a string request, handles it in the local service context, and
 * converts the response back. Failures become fail responses rather than exceptions.
 */
package com.obdenix.spirit.service.core.impl.webserviceforclient;

import com.obdenix.spirit.service.core.IServiceRequest;
import com.obdenix.spirit.service.core.IServiceResponse;
import com.obdenix.spirit.service.core.SimpleServiceResponse;
import com.obdenix.spirit.service.core.impl.local.ServiceContextFactory;

import org.apache.log4j.Logger;

public class WebServiceCallHelper {
	private static final Logger LOGGER = Logger.getLogger(WebserviceLogDict.LOGGER_NAME);
	public static String callService(String request){
		// Stays null when conversion fails, so the converted reply then carries no function code.
		String functionCode = null;
		IServiceResponse resp = null;
		try {
			IServiceRequest req = StringConverter.convertWebServiceToRequest(request);
			functionCode = req.getFunctionCode();
			resp = ServiceContextFactory.getInstance().getContext()
					.handleService(req);
		} catch (ServiceWebServiceClientException e) {
			LOGGER.error("webservice error", e);
			// Conversion errors keep their own message. Any other exception, for example one
			// thrown while handling, gets a generic message, and both use code 99999999.
			resp = SimpleServiceResponse.createFailResponse("99999999", e.getMessage());
		} catch (Exception e) {
			LOGGER.error("webservice error", e);
			resp = SimpleServiceResponse.createFailResponse("99999999", "调用处理系统异常");
		}
		return StringConverter.convertResponseToWebservice(functionCode, resp);
	}
	
}
