/*
 * Exercises the local service context end to end. A typed handler checks param conversion, enum
 * and dictionary lookups, handler params, logger wrapping, interceptors and serial numbers.
 * Failure cases check the error code each rejection yields. A handler written against the older ds
 * interfaces is called through the ds client, and the sprtservice codes are checked as a catalogue
 * of services and their params. The assertions read the behaviour of the nested handlers and
 * interceptor back through response params and the shared EVENTS list.
 */
package com.obdenix.spirit.service.core.impl.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obdenix.base.common.BaseException;
import com.obdenix.spirit.service.core.AbstractServiceHandlerNoMetadb;
import com.obdenix.spirit.service.core.IParamObject;
import com.obdenix.spirit.service.core.IServiceContext;
import com.obdenix.spirit.service.core.IServiceContextInterceptor;
import com.obdenix.spirit.service.core.IServiceCoreRequest;
import com.obdenix.spirit.service.core.IServiceRequest;
import com.obdenix.spirit.service.core.IServiceResponse;
import com.obdenix.spirit.service.core.LoggerWrapper;
import com.obdenix.spirit.service.core.SimpleServiceRequest;
import com.obdenix.spirit.service.core.SimpleServiceResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.junit.Test;

/**
 * Local calls and the service catalogue through ServiceContextFactory's local context.
 */
public class ServiceContextLocalTest {

	/**
	 * Static, so the interceptor can report into it even though the test holds no reference to it;
	 * each test clears it before the calls it checks.
	 */
	static final List<String> EVENTS = new ArrayList<String>();

	private final IServiceContext context = ServiceContextFactory.getInstance().getContext();

	/**
	 * Echoes what the context delivered: the converted count, the enum item's name, the sex value,
	 * the record count, and whether the injected logger is a LoggerWrapper. params and logger are
	 * inherited from AbstractServiceHandlerNoMetadb.
	 */
	public static class TypedHandler extends AbstractServiceHandlerNoMetadb {
		public IServiceResponse handle(IServiceCoreRequest request) {
			logger.trace("typed call");
			SimpleServiceResponse response = SimpleServiceResponse.createSuccessResponse(params.getProperty("greeting"));
			response.addParam("count", request.getInteger("count"));
			// kind is optional, so getEnumItem may return null; the guard keeps getEnumItemName
			// from being called on it.
			response.addParam("kind", request.getEnumItem("kind") == null ? null : request.getEnumItem("kind").getEnumItemName());
			response.addParam("sex", request.getObject("sex"));
			response.addParam("records", Integer.valueOf(request.getRecordCount()));
			response.addParam("wrapped", Boolean.valueOf(logger instanceof LoggerWrapper));
			// a nested call keeps the outer call's serial number
			response.addParam("innerserial", ServiceContextFactory.getInstance().getContext()
					.handleService(new SimpleServiceRequest("sprtservice_00")).getSerialNo());
			return response;
		}
	}

	/**
	 * Lets the failures test see how a handler's exception becomes a response: code 99990005, a
	 * message containing "boom", and a serial number that is still set.
	 */
	public static class ThrowingHandler extends AbstractServiceHandlerNoMetadb {
		public IServiceResponse handle(IServiceCoreRequest request) {
			throw new IllegalStateException("boom");
		}
	}

	/**
	 * Written against the older ds service interfaces. Its wrapped param shows whether the adapter
	 * passes a LoggerWrapper to setLogger; setParams ignores its input.
	 */
	public static class DsHandler implements com.obdenix.ds.core.service.IServiceHandler {
		private Logger logger;

		public com.obdenix.ds.core.service.IServiceResponse handle(com.obdenix.ds.core.service.IServiceCoreRequest request) {
			com.obdenix.ds.core.service.SimpleServiceResponse response = com.obdenix.ds.core.service.SimpleServiceResponse
					.createSuccessResponse("ds " + request.getFunctionCode());
			response.addParam("name", request.getString("name"));
			response.addParam("wrapped", Boolean.valueOf(logger instanceof LoggerWrapper));
			return response;
		}

		public void setLogger(Logger logger) {
			this.logger = logger;
		}

		public void setParams(Properties params) {
		}
	}

	public static class RecordingInterceptor implements IServiceContextInterceptor {
		public void beforeInvoke(IServiceRequest serviceRequest) {
			// A request carrying a deny param is refused by throwing BaseException("DENIED")
			// before anything is recorded. The test then sees DENIED as the return code and no
			// after event, so neither the handler nor afterInvoke ran.
			if (serviceRequest.contains("deny")) {
				throw new BaseException("DENIED");
			}
			EVENTS.add("before");
		}

		public void afterInvoke(IServiceRequest serviceRequest, IServiceResponse serviceResponse) {
			// Records the return code, for example "after 0000000" for a successful call.
			EVENTS.add("after " + serviceResponse.getReturnCode());
		}
	}

	/**
	 * Builds a test_typed request. count is added as "Count" yet the handler reads "count", so the
	 * test also shows that names match regardless of case. A null argument is added as a null
	 * value, which the required-param check treats as missing.
	 */
	private static SimpleServiceRequest typed(Object count, Object kind, Object sex) {
		SimpleServiceRequest request = new SimpleServiceRequest("test_typed");
		request.addParam("Count", count);
		request.addParam("kind", kind);
		request.addParam("sex", sex);
		return request;
	}

	@Test
	public void typedEnumDictParamsInterceptorLoggerAndSerial() {
		EVENTS.clear();
		SimpleServiceRequest request = typed("12", Integer.valueOf(4), "2");
		request.addRecord(new SimpleServiceRequest("record"));
		IServiceResponse response = context.handleService(request);

		assertTrue(response.getReturnMessage(), response.isSuccess());
		assertEquals("hello", response.getReturnMessage());
		assertEquals(Integer.valueOf(12), response.getInteger("count"));
		assertEquals("ENUM", response.getString("kind"));
		assertEquals("female", response.getString("sex"));
		assertEquals(Integer.valueOf(1), response.getInteger("records"));
		assertEquals(Boolean.TRUE, response.getBoolean("wrapped"));
		assertNotNull(response.getSerialNo());
		assertEquals(response.getSerialNo(), response.getString("innerserial"));
		assertNotNull(response.getCallStartTime());
		assertFalse(response.getCallEndTime().before(response.getCallStartTime()));
		assertEquals("[before, after 0000000]", EVENTS.toString());

		// each outer call gets its own serial number
		assertFalse(response.getSerialNo().equals(context.handleService(typed(1, null, null)).getSerialNo()));

		// an interceptor can refuse the call; the handler does not run
		EVENTS.clear();
		SimpleServiceRequest denied = typed(1, null, null);
		denied.addParam("deny", "yes");
		response = context.handleService(denied);
		assertEquals("DENIED", response.getReturnCode());
		assertTrue(EVENTS.isEmpty());
	}

	@Test
	public void failures() {
		// A wrong type, an unknown enum item and an unknown dictionary key all share 99990004,
		// while a missing required param has its own code.
		assertFail("99990003", context.handleService(typed(null, null, null)));       // required param missing
		assertFail("99990004", context.handleService(typed("abc", null, null)));      // not an Integer
		assertFail("99990004", context.handleService(typed(1, Integer.valueOf(42), null))); // no such enum item
		assertFail("99990004", context.handleService(typed(1, null, "9")));           // not a dictionary key
		// An unknown function code is answered with a fail response, 99990001, rather than an
		// exception.
		assertFail("99990001", context.handleService(new SimpleServiceRequest("no_such_code")));
		IServiceResponse response = context.handleService(new SimpleServiceRequest("test_throw"));
		assertFail("99990005", response);
		assertTrue(response.getReturnMessage(), response.getReturnMessage().contains("boom"));
		// The serial number is set even when the handler throws.
		assertNotNull(response.getSerialNo());
	}

	@Test
	public void dsStyleHandlerThroughAdapterAndDsClient() {
		// Uses the ds client factory and the ds request and response types, so the adapter
		// translates both ways. The name "x" and the message "ds test_ds" show the data crossed
		// intact, and wrapped shows the logger was wrapped too.
		com.obdenix.ds.core.service.SimpleServiceRequest request = new com.obdenix.ds.core.service.SimpleServiceRequest("test_ds");
		request.addParam("name", "x");
		com.obdenix.ds.core.service.IServiceResponse response = com.obdenix.ds.core.service.client.ServiceContextClientFactory
				.getServiceContext().handleService(request);
		assertTrue(response.isSuccess());
		assertEquals("ds test_ds", response.getReturnMessage());
		assertEquals("x", response.getString("name"));
		assertEquals(Boolean.TRUE, response.getBoolean("wrapped"));
	}

	@Test
	public void catalogue() {
		// sprtservice_01 returns one record per service with functioncode and servicename; for
		// test_ds the servicename is the ds handler's class name.
		IServiceResponse list = context.handleService(new SimpleServiceRequest("sprtservice_01"));
		assertTrue(list.isSuccess());
		Set<String> codes = new HashSet<String>();
		while (list.hasNext()) {
			IParamObject row = (IParamObject) list.next();
			codes.add(row.getString("functioncode"));
			if ("test_ds".equals(row.getString("functioncode"))) {
				assertEquals(DsHandler.class.getName(), row.getString("servicename"));
			}
		}
		assertTrue(codes.toString(), codes.containsAll(java.util.Arrays.asList("sprtservice_00", "sprtservice_01", "sprtservice_02", "test_typed", "test_ds")));

		// sprtservice_02 lists the params of the given function code. With isrequest true,
		// test_typed yields its three request params in order, so the second record is kind, with
		// type ENUM.
		SimpleServiceRequest request = new SimpleServiceRequest("sprtservice_02");
		request.addParam("functioncode", "test_typed");
		request.addParam("isrequest", Boolean.TRUE);
		IServiceResponse params = context.handleService(request);
		assertEquals(3, params.getRecordCount());
		IParamObject kind = (IParamObject) params.next();
		kind = (IParamObject) params.next();
		assertEquals("kind", kind.getString("paramname"));
		assertEquals("ENUM", kind.getString("paramtype"));

		// The same request is reused with functioncode replaced. A code with no config yields
		// 99999999, while sprtservice_00 succeeds with no params.
		request.addParam("functioncode", "nothing");
		assertFail("99999999", context.handleService(request));
		assertTrue(context.handleService(new SimpleServiceRequest("sprtservice_00")).isSuccess());
	}

	private static void assertFail(String code, IServiceResponse response) {
		// The response's message becomes the assertion text, so a wrong code reports why the call
		// failed.
		assertFalse(response.isSuccess());
		assertEquals(response.getReturnMessage(), code, response.getReturnCode());
	}
}
