/*
 * Checks the UM client against the local UM service, first on a plain thread and then inside web
 * requests. The openReadChange helper uses the service-level test helper to create a user and then
 * goes through the client and session calls one by one. The web test builds HttpSession,
 * HttpServletRequest and HttpServletResponse from dynamic proxies and runs each request through
 * UMClientFilter. A shared cookie list acts as the browser between requests, so whatever the
 * filter adds or clears carries over to the next call. Each test uses its own user names, because
 * users made by one test stay in the service for the others.
 */
package com.obdenix.spirit.um.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obdenix.spirit.um.AuthenticationFailedException;
import com.obdenix.spirit.um.NoSuchUserException;
import com.obdenix.spirit.um.UserNameConflictException;
import com.obdenix.spirit.um.server.UMServiceHandlerTest;
import com.obdenix.spirit.um.util.ThreadLocalRegister;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;

/**
 * The UM client over the UM service, per thread and per web request.
 */
public class UMClientTest {

	/** Opens a session, reads and changes users, gets the um exceptions back. */
	private static void openReadChange(String name) throws Exception {
		// The UM_ROOT role lets this user's own session later create, rename and delete another
		// user; the helper always sets the password to "pw".
		UMServiceHandlerTest.create(name, ",'properties':{'姓名':'Li'},'roles':['UM_ROOT']");
		UMClient client = UMFactory.getUMClient();
		try {
			// Uses a known name with a wrong password, so the failure is an authentication failure
			// and not an unknown user.
			client.openSession(name, "bad", 0);
			fail();
		} catch (AuthenticationFailedException expected) {
		}
		try {
			client.openSession(name + "-nobody", "pw", 0);
			fail();
		} catch (NoSuchUserException expected) {
		}
		// A keep period of 0 asks for no kept sign-in.
		UserSession session = client.openSession(name, "pw", 0);
		String userId = session.getUserId();
		assertEquals(userId, client.getUserByName(name));
		assertEquals(userId, client.getSession().getUserId());
		assertTrue(client.getAllUsers().contains(userId));
		assertTrue(client.hasUser(userId));
		assertFalse(client.isUserLocked(userId));
		assertEquals(name, client.getUserName(userId));
		assertEquals(Collections.singletonMap("姓名", "Li"), client.getUserProperties(userId));

		// Uses a HashMap because the map must carry a null value, and that null removes the 姓名
		// property; so only tel is left afterwards.
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("姓名", null);
		properties.put("tel", "110");
		session.setUserProperties(userId, properties);
		assertEquals(Collections.singletonMap("tel", "110"), client.getUserProperties(userId));
		session.setUserName(userId, name + "2");
		session.setUserPassword(userId, "pw2");
		// This second user exists only to test a name clash and deletion.
		String other = session.createUser(name + "-other", "x", false, Collections.<String, String>emptyMap(),
				Collections.<String, String>emptyMap(), Collections.<String>emptySet());
		try {
			// The first user now holds name + "2", so giving that name to another user has to
			// conflict.
			session.setUserName(other, name + "2");
			fail();
		} catch (UserNameConflictException expected) {
		}
		session.deleteUser(other);
		try {
			client.getUserName(other);
			fail();
		} catch (NoSuchUserException expected) {
			// The exception message carries the missing user's id.
			assertEquals(other, expected.getMessage());
		}
		assertNull(client.getUserByName(name + "-other"));
		session.invalidate();
		assertNull(client.getSession());
		// Shows that the new name and password both work and still lead to the same user id.
		assertEquals(userId, client.openSession(name + "2", "pw2", 0).getUserId());
	}

	@Test
	public void localClientKeepsSessionForThread() throws Exception {
		openReadChange("client1");
		// This thread still holds the session that openReadChange opened.
		assertNotNull(UMFactory.getUMClient().getSession());
		// A one-element array lets the anonymous thread hand its result back; the "unset" start
		// value shows whether run() ever wrote to it, because null is the value the check expects.
		final Object[] other = new Object[] { "unset" };
		Thread thread = new Thread() {
			public void run() {
				other[0] = UMFactory.getUMClient().getSession();
			}
		};
		thread.start();
		// join waits until the other thread has finished writing before other[0] is checked.
		thread.join();
		assertNull(other[0]);
		ThreadLocalRegister.destroy();
	}

	@Test
	public void webRequestsKeepSessionAndSignIn() throws Exception {
		UMServiceHandlerTest.create("webuser", "");
		// The browser list never holds more than one cookie, because the response proxy clears it
		// before storing a cookie.
		final List<Cookie> browser = new ArrayList<Cookie>();
		Map<String, Object> httpSession = new HashMap<String, Object>();
		final UMClient client = UMFactory.getUMClient();
		final String[] ids = new String[2];
		request(browser, httpSession, new Runnable() {
			public void run() {
				try {
					// A keep period of 1 asks for a kept sign-in, and that is what makes the
					// filter send the cookie counted below.
					ids[0] = client.openSession("webuser", "pw", 1).getUserId();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				assertEquals(ids[0], client.getSession().getUserId());
			}
		});
		// After the filter returns, the request's session id is no longer set for this thread.
		assertNull(ThreadLocalRegister.getAttribute(UMClient.SESSION_ID));
		assertEquals(1, browser.size());
		String signIn = browser.get(0).getValue();
		// Comes back with the same HTTP session map, so the client finds the UM session again.
		request(browser, httpSession, new Runnable() {
			public void run() {
				assertEquals(ids[0], client.getSession().getUserId());
			}
		});
		// the browser comes back with a new HTTP session: the kept sign-in gives a new UM session
		request(browser, new HashMap<String, Object>(), new Runnable() {
			public void run() {
				assertEquals(ids[0], client.getSession().getUserId());
			}
		});
		// The renewal replaced the cookie's value.
		assertNotEquals(signIn, browser.get(0).getValue());
		// Splits on the escaped dot because String.split takes a regular expression; the part
		// before the first dot is the old UM session id, which must be invalid now.
		assertEquals(false, UMServiceHandlerTest.one("isSessionValid", "{'sessionId':'" + signIn.split("\\.")[0] + "'}"));
		// signing out ends the kept sign-in too
		request(browser, httpSession = new HashMap<String, Object>(), new Runnable() {
			public void run() {
				// Signs out inside a fresh HTTP session, so it is the cookie and not the session
				// map that points to the UM session.
				client.getSession().invalidate();
				assertNull(client.getSession());
			}
		});
		// Every cookie add clears the list, and a cookie with max age 0 is not stored, so an empty
		// list means the filter deleted the sign-in cookie.
		assertTrue(browser.isEmpty());
		request(browser, httpSession, new Runnable() {
			public void run() {
				assertNull(client.getSession());
			}
		});
	}

	/** Runs the body in one web request through UMClientFilter; the browser keeps the cookies. */
	private static void request(final List<Cookie> browser, final Map<String, Object> httpSession,
			final Runnable body) throws Exception {
		// Proxy session backed by the map, handling only attribute reads, writes and removals;
		// every other call returns null, which would throw if the filter called a method with a
		// primitive result.
		final HttpSession session = proxy(HttpSession.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				if (m.getName().equals("getAttribute")) {
					return httpSession.get(args[0]);
				} else if (m.getName().equals("setAttribute")) {
					httpSession.put((String) args[0], args[1]);
				} else if (m.getName().equals("removeAttribute")) {
					httpSession.remove(args[0]);
				}
				return null;
			}
		});
		HttpServletRequest request = proxy(HttpServletRequest.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				if (m.getName().equals("getSession")) {
					return session;
				} else if (m.getName().equals("getCookies")) {
					// Returns null when there are no cookies, as the servlet API does, not an
					// empty array.
					return browser.isEmpty() ? null : browser.toArray(new Cookie[0]);
				}
				// An empty context path stands for an application at the server root.
				return m.getName().equals("getContextPath") ? "" : null;
			}
		});
		HttpServletResponse response = proxy(HttpServletResponse.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				if (m.getName().equals("addCookie")) {
					Cookie cookie = (Cookie) args[0];
					// Stores only the latest cookie, and treats max age 0 as deletion, as servlet
					// cookies do.
					browser.clear();
					if (cookie.getMaxAge() != 0) {
						browser.add(cookie);
					}
				}
				return null;
			}
		});
		// The body runs inside the filter chain, so the client sees the session that the filter
		// sets up for this request.
		new UMClientFilter().doFilter(request, response, new FilterChain() {
			public void doFilter(ServletRequest req, ServletResponse res) {
				body.run();
			}
		});
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, InvocationHandler handler) {
		// The unchecked cast holds because the proxy implements exactly the one requested
		// interface.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
	}
}
