/*
 * Drives the service layer end to end through two string interfaces. callXml builds a request,
 * serialises it with StringConverter, passes the string to CallService.call and parses the reply
 * back into a response. The JSON test sends raw JSON to WebServiceCallHelper and checks its
 * semicolon-separated reply text, then feeds sample replies to the client-side converter. Both
 * paths use the user service under function code sprtum_01, and both also try a request the
 * service cannot route.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obdenix.spirit.service.core.IParamObject;
import com.obdenix.spirit.service.core.IServiceResponse;
import com.obdenix.spirit.service.core.SimpleServiceRequest;
import com.obdenix.spirit.service.core.impl.webservice.StringConverter;
import com.obdenix.spirit.service.core.impl.webserviceforclient.WebServiceCallHelper;
import com.obdenix.spirit.web.WebTestSupport;

import org.junit.Test;

/**
 * The XML web service as Axis deploys it in the console (CallService.call, services in local
 * mode); the JSON web service for outside clients and the converter its client proxy uses.
 */
public class CallServiceTest {

	/**
	 * Both values travel as request parameters; params is itself a JSON string, so it stays one
	 * string inside the request.
	 */
	private static IServiceResponse callXml(String functionCode, String method, String params) {
		SimpleServiceRequest request = new SimpleServiceRequest(functionCode);
		request.addParam("method", method);
		request.addParam("params", params);
		return StringConverter.getResponseFromString(new CallService().call(StringConverter.toString(request)));
	}

	@Test
	public void xmlServiceCall() {
		// createUser needs a session; WebTestSupport.rootSession makes the first root user and its
		// session the first time it is called.
		IServiceResponse created = callXml("sprtum_01", "createUser",
				"{\"sessionId\":\"" + WebTestSupport.rootSession() + "\",\"userName\":\"ws\",\"password\":\"pw\"}");
		assertTrue(created.getReturnMessage(), created.isSuccess());
		IServiceResponse found = callXml("sprtum_01", "getUserByName", "{\"userName\":\"ws\"}");
		// Looking the user up by name must return the same raw return string that creation gave.
		assertEquals(created.getString("return"), found.getString("return"));

		// An unknown function code yields a failed response with return code 99990001, not an
		// exception.
		IServiceResponse unknown = callXml("nosuch_01", "x", null);
		assertFalse(unknown.isSuccess());
		assertEquals("99990001", unknown.getReturnCode());
	}

	@Test
	public void jsonServiceCall() {
		String answer = WebServiceCallHelper.callService(
				"{\"functioncode\":\"sprtum_01\",\"method\":\"getUserByName\",\"params\":\"{\\\"userName\\\":\\\"none\\\"}\"}");
		assertTrue(answer, answer.startsWith("code:0000000;") && answer.endsWith(";return:[null];"));
		// A request for sprtservice_01 with no method returns a list of objects that mentions
		// sprtum_01.
		String catalogue = WebServiceCallHelper.callService("{\"functioncode\":\"sprtservice_01\"}");
		assertTrue(catalogue, catalogue.contains("[{") && catalogue.contains("sprtum_01"));
		// A request without functioncode gets a code 99999999 reply text instead of an exception.
		assertTrue(WebServiceCallHelper.callService("{\"method\":\"x\"}").startsWith("code:99999999;message:functioncode 为空;"));

		// The client converter maps code, message, total and datalist; each datalist entry becomes
		// a record that next returns in order.
		IServiceResponse response = com.obdenix.spirit.service.core.impl.webserviceforclient.StringConverter.convertResponse(
				"{\"code\":\"0000000\",\"message\":\"ok\",\"total\":2,\"datalist\":[{\"id\":\"1\"},{\"id\":\"2\"}]}");
		assertTrue(response.isSuccess());
		assertEquals("ok", response.getReturnMessage());
		// The expected value is the boxed Integer 2, so the converter must keep total as an
		// Integer and not a Long.
		assertEquals(2, response.getObject("total"));
		assertEquals(2, response.getRecordCount());
		assertEquals("1", ((IParamObject) response.next()).getString("id"));
		assertEquals("2", ((IParamObject) response.next()).getString("id"));
		// A code other than the success code, here 00000400, makes isSuccess false and is kept as
		// the return code.
		IServiceResponse failed = com.obdenix.spirit.service.core.impl.webserviceforclient.StringConverter.convertResponse(
				"{\"code\":\"00000400\",\"message\":\"bad\"}");
		assertFalse(failed.isSuccess());
		assertEquals("00000400", failed.getReturnCode());
	}
}
