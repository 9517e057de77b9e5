/*
 * Builds a fake session and request as JDK dynamic proxies whose attributes live in plain
 * HashMaps. Each test action then runs inside UMClientFilter.doFilter, so the filter sees the same
 * request and session on every call. A static root session is created lazily by calling the UM
 * service directly. createFirstUser makes a user with the UM_ROOT role and, on the first call
 * only, opens a session that later creations send as sessionId. Checked exceptions from an action
 * leave the FilterChain wrapped in WrappedException and are rethrown unwrapped.
 */
package com.obdenix.spirit.web;

import com.obdenix.ds.core.service.IServiceResponse;
import com.obdenix.ds.core.service.SimpleServiceRequest;
import com.obdenix.ds.core.service.client.ServiceContextClientFactory;
import com.obdenix.spirit.um.client.UMClientFilter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A browser for the tests: one HTTP session; each call runs as one web request through the UM
 * client's filter, as in the console.
 */
public class WebTestSupport {
	/**
	 * The session proxy gets no session of its own; the request proxy returns this session from
	 * getSession, so both share one object per instance.
	 */
	public final HttpSession session = (HttpSession) fake(HttpSession.class, new HashMap<String, Object>(), null);
	public final HttpServletRequest request = (HttpServletRequest) fake(HttpServletRequest.class, new HashMap<String, Object>(), session);

	/**
	 * result[0] is filled only if the filter passes the call down the chain; if the filter stops
	 * the chain, call returns null.
	 */
	public <T> T call(final Callable<T> action) throws Exception {
		final Object[] result = new Object[1];
		// Created fresh for each call with a null attribute map, so any attribute method on the
		// response throws NullPointerException.
		HttpServletResponse response = (HttpServletResponse) fake(HttpServletResponse.class, null, null);
		try {
			new UMClientFilter().doFilter(request, response, new FilterChain() {
				public void doFilter(ServletRequest req, ServletResponse resp) {
					try {
						result[0] = action.call();
					} catch (Exception e) {
						// The anonymous doFilter declares no checked exceptions, so any Exception
						// from the action, unchecked ones included, leaves inside the wrapper.
						throw new WrappedException(e);
					}
				}
			});
		} catch (WrappedException e) {
			// Only the wrapper is unwrapped: exceptions thrown by the filter itself propagate as
			// they are, and Errors such as AssertionError are never wrapped.
			throw (Exception) e.getCause();
		}
		return (T) result[0];
	}

	/**
	 * Shared by every test in the JVM and written only inside the two synchronized methods, which
	 * hold the class lock.
	 */
	private static String rootSession;

	/**
	 * A UM user with the root role, made through the UM service: the first needs no session, as an installer
	 * would make it; its session makes the later ones.
	 */
	public static synchronized String createFirstUser(String userName, String password) {
		// The first call sends no sessionId and later calls send the root session; userName and
		// password are spliced into the JSON unescaped, so they must not contain quotes or
		// backslashes.
		String id = um("createUser", "{\"userName\":\"" + userName + "\",\"password\":\"" + password
				+ "\",\"roles\":[\"UM_ROOT\"]" + (rootSession == null ? "" : ",\"sessionId\":\"" + rootSession + "\"") + "}");
		// Only the first user opens the session, so the root session always belongs to whichever
		// user was created first.
		if (rootSession == null) {
			rootSession = um("openSession", "{\"userName\":\"" + userName + "\",\"password\":\"" + password
					+ "\",\"beginAccess\":false,\"keepSignedInPeriod\":0}");
		}
		return id;
	}

	public static synchronized String rootSession() {
		// If no test has made a user yet, a user named root with password root is made first.
		if (rootSession == null) {
			createFirstUser("root", "root");
		}
		return rootSession;
	}

	/**
	 * Calls sprtum_01 in process through the client service context and turns a failed response
	 * into an IllegalStateException carrying the code and message. The return value is a JSON
	 * array string whose first element is the result; for example, ["42"] yields 42.
	 */
	private static String um(String method, String params) {
		SimpleServiceRequest req = new SimpleServiceRequest("sprtum_01");
		req.addParam("method", method);
		req.addParam("params", params);
		IServiceResponse resp = ServiceContextClientFactory.getServiceContext().handleService(req);
		if (!resp.isSuccess()) {
			throw new IllegalStateException(resp.getReturnCode() + " " + resp.getReturnMessage());
		}
		return new org.json.JSONArray(resp.getString("return")).getString(0);
	}

	/**
	 * Pairs alternating keys and values: map("a","1","b","2") gives {a=1, b=2}. A repeated key
	 * keeps the later value, and an odd count throws ArrayIndexOutOfBoundsException on the last
	 * key.
	 */
	public static Map<String, String> map(String... keyValues) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put(keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	/**
	 * One handler answers by method name whatever the interface, so it serves the session, the
	 * request and the response. Attribute methods use the given map; other methods return false,
	 * 0, 0L or null according to their return type.
	 */
	private static Object fake(Class<?> type, final Map<String, Object> attributes, final HttpSession session) {
		return Proxy.newProxyInstance(WebTestSupport.class.getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				String n = m.getName();
				if (n.equals("getSession")) {
					return session;
				} else if (n.equals("getAttribute")) {
					return attributes.get(args[0]);
				} else if (n.equals("setAttribute")) {
					attributes.put((String) args[0], args[1]);
				} else if (n.equals("removeAttribute")) {
					attributes.remove(args[0]);
				} else if (n.equals("getAttributeNames")) {
					return Collections.enumeration(new java.util.ArrayList<String>(attributes.keySet()));
				} else if (n.equals("getContextPath")) {
					return "";
				} else if (n.equals("getRemoteAddr")) {
					return "127.0.0.1";
				} else if (n.equals("getId")) {
					return "test-session";
				} else if (n.equals("hashCode")) {
					// hashCode and equals use identity so the proxies work as map keys; without
					// these branches they would fall to the primitive cases and return 0 and
					// false, so a proxy would not equal itself.
					return System.identityHashCode(proxy);
				} else if (n.equals("equals")) {
					return proxy == args[0];
				} else if (m.getReturnType() == boolean.class) {
					return false;
				} else if (m.getReturnType() == int.class) {
					return 0;
				} else if (m.getReturnType() == long.class) {
					return 0L;
				}
				return null;
			}
		});
	}

	private static class WrappedException extends RuntimeException {
		WrappedException(Exception e) {
			super(e);
		}
	}
}
