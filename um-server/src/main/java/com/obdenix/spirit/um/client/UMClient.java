package com.obdenix.spirit.um.client;

import com.obdenix.ds.core.service.IServiceResponse;
import com.obdenix.ds.core.service.SimpleServiceRequest;
import com.obdenix.ds.core.service.client.ServiceContextClientFactory;
import com.obdenix.spirit.um.AuthenticationFailedException;
import com.obdenix.spirit.um.InvalidSessionException;
import com.obdenix.spirit.um.LockedUserException;
import com.obdenix.spirit.um.NoSuchUserException;
import com.obdenix.spirit.um.UMException;
import com.obdenix.spirit.um.util.ThreadLocalRegister;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the UM service (function code {@value #FUNCTION_CODE}): every call sends the
 * UserManager method name ("method") and its arguments as JSON ("params") through the service
 * client factory, reads the JSON "return", and throws again the UM exception a fail response names.
 * <p>
 * The current UM session: in a web request (UMClientFilter) its id is kept in the HTTP session, and
 * in a cookie while the user keeps signed in; outside a web request it is kept for the thread.
 */
public class UMClient {

	public static final String FUNCTION_CODE = "sprtum_01";

	/** The cookie of a user who keeps signed in: session id + "." + expiry (ms). */
	public static final String SIGN_IN_COOKIE = "UM_SIGNIN";

	static final String SESSION_ID = "com.obdenix.spirit.um.client.sessionId";

	/** The session whose access this web request began. */
	private static final String ACCESSED = "com.obdenix.spirit.um.client.accessed";

	/** Return code of UMServiceHandler's fail responses. */
	private static final String EXCEPTION_CODE = "00000400";

	UMClient() {
	}

	/**
	 * Signs the user in and makes the new session the current one.
	 * @param keepSignedInPeriod hours the user stays signed in (renewed by getSession), 0 for none.
	 */
	public UserSession openSession(String userName, String password,
			int keepSignedInPeriod) throws NoSuchUserException,
			LockedUserException, AuthenticationFailedException {
		JSONArray r = call("openSession", params("userName", userName,
				"password", password, "beginAccess", false,
				"keepSignedInPeriod", keepSignedInPeriod),
				NoSuchUserException.class, LockedUserException.class,
				AuthenticationFailedException.class);
		String sessionId = r.getString(0);
		long signInExpiry = keepSignedInPeriod > 0 ? System.currentTimeMillis()
				+ keepSignedInPeriod * 3600000L : 0;
		setCurrent(sessionId, signInExpiry);
		String userId = call("getUser", params("sessionId", sessionId)).getString(0);
		return new UserSession(this, sessionId, userId);
	}

	/**
	 * @return the current session, renewed from a kept sign-in when it has expired; null when the
	 * user is not signed in.
	 */
	public UserSession getSession() {
		UserSession accessed = (UserSession) ThreadLocalRegister.getAttribute(ACCESSED);
		if (accessed != null) {
			return accessed;
		}
		String sessionId = currentSessionId();
		UserSession session = sessionId == null ? null : access(sessionId);
		if (session != null) {
			return session;
		}
		String[] signIn = signInCookie();
		String oldSessionId = signIn != null ? signIn[0] : sessionId;
		if (oldSessionId != null) {
			JSONArray r = call("getNewSession", params("oldSessionId", oldSessionId, "beginAccess", false));
			if (r != null && !r.isNull(0)) {
				setCurrent(r.getString(0), signIn != null ? Long.parseLong(signIn[1]) : 0);
				session = access(r.getString(0));
			}
		}
		if (session == null) {
			clearCurrent();
		}
		return session;
	}

	public Set<String> getAllUsers() {
		return toSet(call("getAllUsers", null));
	}

	public boolean hasUser(String userId) {
		return call("hasUser", params("userId", userId)).getBoolean(0);
	}

	public String getUserName(String userId) throws NoSuchUserException {
		return call("getUserName", params("userId", userId),
				NoSuchUserException.class).getString(0);
	}

	/**
	 * @return the user's id, null when no user has this name.
	 */
	public String getUserByName(String userName) {
		JSONArray r = call("getUserByName", params("userName", userName));
		return r.isNull(0) ? null : r.getString(0);
	}

	public boolean isUserLocked(String userId) throws NoSuchUserException {
		return call("isUserLocked", params("userId", userId),
				NoSuchUserException.class).getBoolean(0);
	}

	/**
	 * @return all properties of the user.
	 */
	public Map<String, String> getUserProperties(String userId)
			throws NoSuchUserException {
		JSONObject jo = call("getUserProperties", params("userId", userId),
				NoSuchUserException.class).getJSONObject(0);
		Map<String, String> properties = new HashMap<String, String>();
		for (Iterator<String> iterator = jo.keys(); iterator.hasNext(); ) {
			String key = iterator.next();
			properties.put(key, jo.isNull(key) ? null : jo.getString(key));
		}
		return properties;
	}

	/**
	 * Ends the access the current web request began to its session (called by UMClientFilter).
	 */
	void endRequest() {
		UserSession accessed = (UserSession) ThreadLocalRegister.getAttribute(ACCESSED);
		ThreadLocalRegister.removeAttribute(ACCESSED);
		if (accessed != null) {
			try {
				call("endSessionAccess", params("sessionId", accessed.getSessionId()),
						InvalidSessionException.class);
			} catch (InvalidSessionException ise) {
				// invalidated or expired meanwhile.
			}
		}
	}

	/**
	 * Begins an access to the session (so it stays alive) and reads its user; in a web request the
	 * access ends with the request, otherwise at once.
	 * @return null if the session is not valid.
	 */
	private UserSession access(String sessionId) {
		try {
			call("beginSessionAccess", params("sessionId", sessionId), InvalidSessionException.class);
			String userId = call("getUser", params("sessionId", sessionId),
					InvalidSessionException.class).getString(0);
			UserSession session = new UserSession(this, sessionId, userId);
			if (request() != null) {
				ThreadLocalRegister.setAttribute(ACCESSED, session);
			} else {
				call("endSessionAccess", params("sessionId", sessionId), InvalidSessionException.class);
			}
			return session;
		} catch (InvalidSessionException ise) {
			return null;
		}
	}

	private HttpServletRequest request() {
		return (HttpServletRequest) ThreadLocalRegister.getAttribute(UMClientFilter.REQUEST);
	}

	String currentSessionId() {
		String sessionId = (String) ThreadLocalRegister.getAttribute(SESSION_ID);
		HttpServletRequest request = request();
		if (sessionId == null && request != null) {
			HttpSession httpSession = request.getSession(false);
			if (httpSession != null) {
				sessionId = (String) httpSession.getAttribute(SESSION_ID);
			}
		}
		return sessionId;
	}

	/**
	 * @return {session id, expiry} of the kept sign-in, null if none.
	 */
	private String[] signInCookie() {
		HttpServletRequest request = request();
		if (request == null || request.getCookies() == null) {
			return null;
		}
		for (Cookie cookie : request.getCookies()) {
			if (SIGN_IN_COOKIE.equals(cookie.getName()) && cookie.getValue() != null) {
				String[] value = cookie.getValue().split("\\.");
				if (value.length == 2 && value[1].matches("\\d+")) {
					return value;
				}
			}
		}
		return null;
	}

	private void setCookie(String value, int maxAge) {
		HttpServletRequest request = request();
		HttpServletResponse response = (HttpServletResponse) ThreadLocalRegister.getAttribute(UMClientFilter.RESPONSE);
		if (request != null && response != null) {
			Cookie cookie = new Cookie(SIGN_IN_COOKIE, value);
			String path = request.getContextPath();
			cookie.setPath(path == null || path.length() == 0 ? "/" : path);
			cookie.setHttpOnly(true);
			cookie.setMaxAge(maxAge);
			response.addCookie(cookie);
		}
	}

	/**
	 * Makes the session current (ending the access to the previous one).
	 * @param signInExpiry when the kept sign-in ends (ms), 0 if the user does not keep signed in.
	 */
	void setCurrent(String sessionId, long signInExpiry) {
		endRequest();
		ThreadLocalRegister.setAttribute(SESSION_ID, sessionId);
		HttpServletRequest request = request();
		if (request != null) {
			request.getSession(true).setAttribute(SESSION_ID, sessionId);
			if (signInExpiry > 0) {
				setCookie(sessionId + "." + signInExpiry,
						(int) Math.max(0, (signInExpiry - System.currentTimeMillis()) / 1000));
			}
		}
	}

	/**
	 * No current session any more: forgets the id and the kept sign-in.
	 */
	void clearCurrent() {
		endRequest();
		ThreadLocalRegister.removeAttribute(SESSION_ID);
		HttpServletRequest request = request();
		if (request != null) {
			HttpSession httpSession = request.getSession(false);
			if (httpSession != null) {
				httpSession.removeAttribute(SESSION_ID);
			}
			if (signInCookie() != null) {
				setCookie("", 0);
			}
		}
	}

	/**
	 * Calls a UserManager method that throws no UM exception.
	 */
	JSONArray call(String method, JSONObject params) {
		try {
			return invoke(method, params);
		} catch (UMException ume) {
			throw new IllegalStateException(ume);
		}
	}

	<E1 extends UMException> JSONArray call(String method, JSONObject params,
			Class<E1> e1) throws E1 {
		return call(method, params, e1, e1, e1, e1);
	}

	<E1 extends UMException, E2 extends UMException, E3 extends UMException> JSONArray call(
			String method, JSONObject params, Class<E1> e1, Class<E2> e2,
			Class<E3> e3) throws E1, E2, E3 {
		return call(method, params, e1, e2, e3, e3);
	}

	/**
	 * Calls a UserManager method; a UM exception it does not declare becomes an
	 * IllegalStateException.
	 */
	<E1 extends UMException, E2 extends UMException, E3 extends UMException, E4 extends UMException> JSONArray call(
			String method, JSONObject params, Class<E1> e1, Class<E2> e2,
			Class<E3> e3, Class<E4> e4) throws E1, E2, E3, E4 {
		try {
			return invoke(method, params);
		} catch (UMException ume) {
			if (e1.isInstance(ume)) {
				throw e1.cast(ume);
			}
			if (e2.isInstance(ume)) {
				throw e2.cast(ume);
			}
			if (e3.isInstance(ume)) {
				throw e3.cast(ume);
			}
			if (e4.isInstance(ume)) {
				throw e4.cast(ume);
			}
			throw new IllegalStateException(ume);
		}
	}

	private JSONArray invoke(String method, JSONObject params) throws UMException {
		SimpleServiceRequest request = new SimpleServiceRequest(FUNCTION_CODE);
		request.addParam("method", method);
		request.addParam("params", params == null ? null : params.toString());
		IServiceResponse response = ServiceContextClientFactory.getServiceContext().handleService(request);
		if (!response.isSuccess()) {
			throw failure(method, response);
		}
		String result = response.getString("return");
		return result == null ? null : new JSONArray(result);
	}

	/**
	 * @return the UM exception the fail response names; other exceptions it names are thrown as
	 * they are (IllegalArgumentException, ...), any other failure as IllegalStateException.
	 */
	private UMException failure(String method, IServiceResponse response) {
		String message = response.getReturnMessage();
		if (EXCEPTION_CODE.equals(response.getReturnCode()) && message != null) {
			Throwable t = null;
			try {
				JSONObject info = new JSONObject(message);
				String trace = info.optString("message");
				String firstLine = trace.split("\\r?\\n", 2)[0];
				String name = info.getString("exception");
				String text = firstLine.startsWith(name + ": ") ? firstLine.substring(name.length() + 2) : null;
				Class<?> c = Class.forName(name);
				try {
					t = (Throwable) c.getConstructor(String.class).newInstance(text);
				} catch (NoSuchMethodException nsme) {
					t = (Throwable) c.newInstance();
				}
			} catch (Exception e) {
				// not an exception this side knows: reported below.
			}
			if (t instanceof UMException) {
				return (UMException) t;
			}
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			}
		}
		throw new IllegalStateException("UM service call " + method + " failed: "
				+ response.getReturnCode() + " " + message);
	}

	/**
	 * @param keyValues name, value, name, value...; a Map value becomes a JSON object, a
	 * Collection a JSON array, null JSON null.
	 */
	static JSONObject params(Object... keyValues) {
		JSONObject jo = new JSONObject();
		try {
			for (int i = 0; i < keyValues.length; i += 2) {
				jo.put((String) keyValues[i], toJSON(keyValues[i + 1]));
			}
		} catch (JSONException jsone) {
			throw new IllegalArgumentException(jsone);
		}
		return jo;
	}

	private static Object toJSON(Object value) {
		if (value == null) {
			return JSONObject.NULL;
		}
		if (value instanceof Map) {
			JSONObject jo = new JSONObject();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				jo.put(String.valueOf(entry.getKey()), toJSON(entry.getValue()));
			}
			return jo;
		}
		if (value instanceof Collection) {
			return new JSONArray((Collection<?>) value);
		}
		return value;
	}

	private static Set<String> toSet(JSONArray ja) {
		Set<String> set = new HashSet<String>();
		for (int i = 0; i < ja.length(); i++) {
			set.add(ja.getString(i));
		}
		return set;
	}
}
