/*
 * Checks that BusinLoggerFactory builds a business log entry from a user id and an HTTP request,
 * and that record() saves it as a SPRT_BUSINLOGGER row. Requests are JDK dynamic proxies that
 * answer only four HttpServletRequest methods, so no servlet container is needed. The first test
 * reads the saved row back through MetaDBTemplate. The second checks which header supplies the
 * client address.
 */
package com.obdenix.spirit.businlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.obdenix.base.metadb.MetaDBTemplate;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class BusinLoggerFactoryTest {

	/** A request answering getHeader from the map and the remote address, context and servlet path given. */
	private static HttpServletRequest request(final Map<String, String> headers, final String remoteAddr) {
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						String name = method.getName();
						if (name.equals("getHeader")) {
							// The header map is searched with the exact name the factory asks for,
							// so a header asked for in another case reads as null.
							return headers.get(args[0]);
						}
						if (name.equals("getRemoteAddr")) {
							return remoteAddr;
						}
						if (name.equals("getContextPath")) {
							return "/app";
						}
						if (name.equals("getServletPath")) {
							return "/log.do";
						}
						// Every other method gets null. For a method with a primitive return type,
						// the proxy then throws NullPointerException, so the tests pass only if
						// the factory calls no such method.
						return null;
					}
				});
	}

	@Test
	public void recordStoresUserAddressUrlAndTimes() {
		BusinLoggerFactory logger = BusinLoggerFactory.getLogger("u-rec",
				request(Collections.singletonMap("x-forwarded-for", "10.0.0.7, 10.0.0.1"), "127.0.0.1"));
		Date start = new Date(1700000000000L);
		Date end = new Date(1700000005000L);
		logger.setStartTime(start);
		logger.setEndTime(end);
		logger.setOperateType(2);
		logger.setModuleName("users");
		logger.record();

		// The user id is used only by this test, so the query by UserID should find exactly the
		// one row recorded above.
		List<IBusinLogger> rows = new MetaDBTemplate().query("SPRT_BUSINLOGGER", "UserID=:user",
				Collections.singletonMap("user", "u-rec"));
		assertEquals(1, rows.size());
		IBusinLogger row = rows.get(0);
		assertNotNull(row.getId());
		assertNotNull(row.getCreateTimestamp());
		assertEquals("10.0.0.7, 10.0.0.1", row.getIpAddress());
		// The URL is the context path followed by the servlet path: "/app" + "/log.do".
		assertEquals("/app/log.do", row.getURL());
		assertEquals(start, row.getStartTime());
		assertEquals(end, row.getEndTime());
		assertEquals(Integer.valueOf(2), row.getOperateType());
		assertEquals("users", row.getModuleName());
	}

	@Test
	public void addressFallsBackThroughProxyHeadersToRemoteAddress() {
		Map<String, String> headers = new java.util.HashMap<String, String>();
		headers.put("x-forwarded-for", "unknown");
		headers.put("Proxy-Client-IP", "");
		headers.put("WL-Proxy-Client-IP", "10.9.9.9");
		assertEquals("10.9.9.9", BusinLoggerFactory.getLogger("u", request(headers, "127.0.0.1")).getIpAddress());
		// The marker is matched regardless of case: "UNKNOWN" is skipped too, and the request's
		// remote address is used.
		headers.put("WL-Proxy-Client-IP", "UNKNOWN");
		assertEquals("127.0.0.1", BusinLoggerFactory.getLogger("u", request(headers, "127.0.0.1")).getIpAddress());
		// Proxy-Client-IP is consulted before WL-Proxy-Client-IP, so once it holds a real address
		// it wins over the "UNKNOWN" one.
		headers.put("Proxy-Client-IP", "10.8.8.8");
		assertEquals("10.8.8.8", BusinLoggerFactory.getLogger("u", request(headers, "127.0.0.1")).getIpAddress());
	}
}
