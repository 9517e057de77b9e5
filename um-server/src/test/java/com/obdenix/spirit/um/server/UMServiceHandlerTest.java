/*
 * Drives the UM service "sprtum_01" through the local service context, with requests made of a
 * method name and a JSON params string. The helpers raw, ok, one and fail send one request and
 * either return the parsed JSON array under "return" or the simple name of the exception a failed
 * call reports. A root user's session is created once and cached for the whole JVM, and it is used
 * to create every other user. Because users and sessions stay in the service between tests, each
 * test picks its own user names. The tests cover sessions and expiry, queries, properties, roles,
 * security questions, renaming and deletion, locking, user switching, privileges and malformed
 * requests.
 */
package com.obdenix.spirit.um.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obdenix.spirit.service.core.IServiceResponse;
import com.obdenix.spirit.service.core.SimpleServiceRequest;
import com.obdenix.spirit.service.core.impl.local.ServiceContextFactory;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The UM service (sprtum_01) as the local service context runs UMServiceHandler.
 */
public class UMServiceHandlerTest {

	/**
	 * Returns the response without checking it, so callers decide whether success or failure is
	 * expected.
	 */
	public static IServiceResponse raw(String method, String params) {
		SimpleServiceRequest request = new SimpleServiceRequest("sprtum_01");
		request.addParam("method", method);
		request.addParam("params", params);
		return ServiceContextFactory.getInstance().getContext().handleService(request);
	}

	/** Single quotes stand for double quotes in params. */
	public static JSONArray ok(String method, String params) {
		// Turns every single quote into a double quote, so no value in params can contain a single
		// quote; null params are passed on unchanged.
		IServiceResponse response = raw(method, params == null ? null : params.replace('\'', '"'));
		assertTrue(method + ": " + response.getReturnMessage(), response.isSuccess());
		// The "return" value is JSON array text; when it is absent, ok returns null.
		String result = response.getString("return");
		return result == null ? null : new JSONArray(result);
	}

	public static Object one(String method, String params) {
		JSONArray result = ok(method, params);
		// Needs a return value from ok; maps a JSON null at index 0 to Java null and otherwise
		// gives the raw JSON value, such as a String, Number, Boolean or JSONObject.
		return result.isNull(0) ? null : result.get(0);
	}

	/** @return simple name of the exception the fail response names. */
	static String fail(String method, String params) {
		IServiceResponse response = raw(method, params == null ? null : params.replace('\'', '"'));
		assertFalse(method + " should fail", response.isSuccess());
		// Expects each failure reported this way to carry code 00000400 and a JSON message naming
		// the exception class.
		assertEquals("00000400", response.getReturnCode());
		String name = new JSONObject(response.getReturnMessage()).getString("exception");
		// Keeps only the text after the last dot, so "a.b.NoSuchUserException" becomes
		// "NoSuchUserException"; a name without a dot gives -1 + 1 = 0 and is kept whole.
		return name.substring(name.lastIndexOf('.') + 1);
	}

	static Set<Object> set(JSONArray ja) {
		// Ignores order and duplicates, so JSON arrays compare as sets.
		return new HashSet<Object>(ja.toList());
	}

	/**
	 * The root session id, shared by every test in the JVM and created on first use.
	 */
	private static String root;

	/** The first user needs no session: a root user, whose session makes the others. */
	public static synchronized String rootSession() {
		// synchronized together with the null check makes sure the root user is created only once.
		// Its createUser call has no sessionId, which the service accepts only for the first user.
		if (root == null) {
			one("createUser", "{'userName':'umroot','password':'pw','roles':['UM_ROOT']}");
			root = open("umroot", "pw", 0);
		}
		return root;
	}

	public static String create(String userName, String more) {
		// Calls rootSession while building the string, before the request goes out. more is put in
		// unchanged after the password, so it must be empty or start with a comma; for example
		// ",'lock':true" ends the JSON as 'password':'pw','lock':true. Returns the new user id.
		return (String) one("createUser", "{'sessionId':'" + rootSession() + "','userName':'" + userName
				+ "','password':'pw'" + more + "}");
	}

	static String open(String userName, String password, int keep) {
		// Returns the new session id; beginAccess is always false here.
		return (String) one("openSession", "{'userName':'" + userName + "','password':'" + password
				+ "','beginAccess':false,'keepSignedInPeriod':" + keep + "}");
	}

	static String sid(String sessionId) {
		return "{'sessionId':'" + sessionId + "'}";
	}

	@Test
	public void sessionsExpireAndAreInvalidated() throws Exception {
		String user = create("sess", "");
		assertEquals("AuthenticationFailedException", fail("openSession",
				"{'userName':'sess','password':'bad','beginAccess':false,'keepSignedInPeriod':0}"));
		assertEquals("NoSuchUserException", fail("openSession",
				"{'userName':'nobody','password':'pw','beginAccess':false,'keepSignedInPeriod':0}"));
		// Taken before the session opens, so the creation time can be checked to fall between two
		// clock readings.
		long before = System.currentTimeMillis();
		String s1 = open("sess", "pw", 0);
		assertEquals(true, one("isSessionValid", sid(s1)));
		assertEquals(user, one("getUser", sid(s1)));
		long created = ((Number) one("getSessionCreationTime", sid(s1))).longValue();
		assertTrue(created >= before && created <= System.currentTimeMillis());
		ok("beginSessionAccess", sid(s1));
		// Sleeping 5 ms lets the last-access time end up strictly after the creation time.
		Thread.sleep(5);
		ok("endSessionAccess", sid(s1));
		long last = ((Number) one("getSessionLastAccessedTime", sid(s1))).longValue();
		assertTrue(last > created);
		assertTrue(((Number) one("getSessionThisAccessedTime", sid(s1))).longValue() >= last);
		// The default of 1800 is in seconds, as shown by the interval 1 and the 1100 ms sleep that
		// follow.
		assertEquals(1800, one("getSessionMaxInactiveInterval", sid(s1)));
		assertTrue(set(ok("getOnlineUsers", null)).contains(user));
		assertEquals(true, one("isUserOnline", "{'userId':'" + user + "'}"));

		// expiry: a plain session is gone, a kept-signed-in one is renewed by getNewSession
		String kept = open("sess", "pw", 1);
		ok("setSessionMaxInactiveInterval", "{'sessionId':'" + s1 + "','interval':1}");
		ok("setSessionMaxInactiveInterval", "{'sessionId':'" + kept + "','interval':1}");
		// 1100 ms is more than the 1-second interval, so both sessions expire.
		Thread.sleep(1100);
		assertEquals(false, one("isSessionValid", sid(s1)));
		assertEquals("InvalidSessionException", fail("getUser", sid(s1)));
		// An expired session without a kept sign-in cannot be renewed.
		assertNull(one("getNewSession", "{'oldSessionId':'" + s1 + "','beginAccess':false}"));
		String renewed = (String) one("getNewSession", "{'oldSessionId':'" + kept + "','beginAccess':false}");
		assertEquals(user, one("getUser", sid(renewed)));
		// the kept sign-in moved to the new session
		assertNull(one("getNewSession", "{'oldSessionId':'" + kept + "','beginAccess':false}"));

		// a valid session is replaced by getNewSession; invalidation signs out
		String s2 = (String) one("getNewSession", "{'oldSessionId':'" + renewed + "','beginAccess':false}");
		// Renewing a session that is still valid gives a new id and ends the old session.
		assertNotEquals(renewed, s2);
		assertEquals(false, one("isSessionValid", sid(renewed)));
		ok("invalidateSession", sid(s2));
		assertEquals(false, one("isSessionValid", sid(s2)));
		assertNull(one("getNewSession", "{'oldSessionId':'" + s2 + "','beginAccess':false}"));
		// The user has no live sessions left: s1 expired, renewed was replaced, and s2 was
		// invalidated.
		assertEquals(false, one("isUserOnline", "{'userId':'" + user + "'}"));
	}

	@Test
	public void userQueriesAndProperties() {
		String user = create("query1", ",'properties':{'dept':'Sales','姓名':'张三'}");
		String s = open("query1", "pw", 0);
		assertEquals(true, one("hasUser", "{'userId':'" + user + "'}"));
		assertEquals(false, one("hasUser", "{'userId':'nobody'}"));
		assertEquals("query1", one("getUserName", "{'userId':'" + user + "'}"));
		assertEquals("NoSuchUserException", fail("getUserName", "{'userId':'nobody'}"));
		// User names match without regard to case: 'QUERY1' finds query1.
		assertEquals(user, one("getUserByName", "{'userName':'QUERY1'}"));
		assertNull(one("getUserByName", "{'userName':'nobody'}"));
		assertTrue(set(ok("getAllUsers", null)).contains(user));
		// % acts as a wildcard in the name pattern.
		assertTrue(set(ok("getUsersByNamesLike", "{'userName':'QUER%'}")).contains(user));

		assertEquals("张三", one("getUserProperty", "{'userId':'" + user + "','propertyName':'姓名'}"));
		assertEquals(set(new JSONArray("[\"dept\",\"姓名\"]")),
				set(ok("getUserPropertyNames", "{'userId':'" + user + "'}")));
		assertEquals("{\"dept\":\"Sales\"}",
				one("getUserProperties", "{'userId':'" + user + "','propertyNames':['dept','none']}").toString());
		assertEquals(2, ((JSONObject) one("getUserProperties", "{'userId':'" + user + "'}")).length());
		// The fuzzy search finds 'sal' inside 'Sales'; the exact search does not.
		assertTrue(set(ok("getUsersByProperty", "{'propertyName':'dept','propertyValue':'sal','fuzzy':true}")).contains(user));
		assertFalse(set(ok("getUsersByProperty", "{'propertyName':'dept','propertyValue':'sal','fuzzy':false}")).contains(user));
		// Every given property must match, and only this user has both values.
		assertEquals(1, ok("getUsersByProperties", "{'properties':{'dept':'Sales','姓名':'张三'},'fuzzy':false}").length());

		// no user id: the session's own user; a null value removes the property
		ok("setUserProperty", "{'sessionId':'" + s + "','propertyName':'dept','propertyValue':'HR'}");
		// A JSON null removes 姓名, while tel is added.
		ok("setUserProperties", "{'sessionId':'" + s + "','userId':'" + user + "','properties':{'姓名':null,'tel':'1'}}");
		// Compares the results as maps, so key order does not matter.
		assertEquals(new JSONObject("{\"dept\":\"HR\",\"tel\":\"1\"}").toMap(),
				((JSONObject) one("getUserProperties", "{'userId':'" + user + "'}")).toMap());
	}

	@Test
	public void roles() {
		String user = create("roles1", ",'roles':['a']");
		String s = rootSession();
		String u = "{'sessionId':'" + s + "','userId':'" + user + "',";
		ok("grantRole", u + "'role':'b'}");
		// b is granted twice but appears only once among the roles.
		ok("grantRoles", u + "'roles':['b','c','d']}");
		assertEquals(set(new JSONArray("['a','b','c','d']")), set(ok("getUserRoles", "{'userId':'" + user + "'}")));
		ok("revokeRole", u + "'role':'a'}");
		ok("revokeRoles", u + "'roles':['b','c']}");
		assertEquals(true, one("isUserInRole", "{'userId':'" + user + "','role':'d'}"));
		assertEquals(false, one("isUserInRole", "{'userId':'" + user + "','role':'a'}"));
		// Only this user has role d.
		assertEquals(set(new JSONArray("['" + user + "']")), set(ok("getUsersByRole", "{'role':'d'}")));
		// Even with a root session, an unknown target user is reported as a missing user.
		assertEquals("NoSuchUserException", fail("grantRole", "{'sessionId':'" + s + "','userId':'x','role':'b'}"));
	}

	@Test
	public void securityQuestionsAndResetPassword() {
		create("secq", ",'securityQuestions':{'pet?':'cat','town?':'Rome'}");
		// Returns only the questions, never the answers, and looks the user up by name without a
		// session.
		assertEquals(set(new JSONArray("['pet?','town?']")), set(ok("getUserSecurityQuestions", "{'userName':'secq'}")));
		// One wrong answer out of two is enough to refuse the reset.
		assertEquals("AuthenticationFailedException", fail("resetUserPassword",
				"{'userName':'secq','securityAnswers':{'pet?':'cat','town?':'Oslo'},'newPassword':'new'}"));
		assertEquals("NoSuchUserException", fail("resetUserPassword",
				"{'userName':'nobody','securityAnswers':{},'newPassword':'new'}"));
		ok("resetUserPassword", "{'userName':'secq','securityAnswers':{'pet?':'cat','town?':'Rome'},'newPassword':'new'}");
		String s = open("secq", "new", 0);
		ok("setUserSecurityQuestions", "{'sessionId':'" + s + "','securityQuestions':{'car?':'VW'}}");
		// Setting the questions replaces the whole set, so only car? is left.
		assertEquals("[\"car?\"]", ok("getUserSecurityQuestions", "{'userName':'secq'}").toString());
		assertEquals("InvalidSessionException", fail("setUserSecurityQuestions", "{'sessionId':'x','securityQuestions':{}}"));
	}

	@Test
	public void createRenameConflictAndDelete() {
		// Gets UM_ROOT so that alpha's own session can rename, change the password of and delete
		// beta.
		String alpha = create("alpha", ",'roles':['UM_ROOT']");
		// Name clashes ignore case, so ALPHA clashes with alpha.
		assertEquals("UserNameConflictException", fail("createUser",
				"{'sessionId':'" + rootSession() + "','userName':'ALPHA','password':'x'}"));
		String beta = create("beta", ",'properties':{'k':'v'},'roles':['r']");
		String s = open("alpha", "pw", 0);
		assertEquals("UserNameConflictException",
				fail("setUserName", "{'sessionId':'" + s + "','userId':'" + beta + "','userName':'Alpha'}"));
		// With no userId given, the session's own user is renamed.
		ok("setUserName", "{'sessionId':'" + s + "','userName':'alpha2'}");
		assertEquals(alpha, one("getUserByName", "{'userName':'alpha2'}"));
		assertNull(one("getUserByName", "{'userName':'alpha'}"));
		ok("setUserPassword", "{'sessionId':'" + s + "','userId':'" + beta + "','password':'pw2'}");
		// Opening with the new password proves the change; ok fails the test if the open does not
		// succeed.
		open("beta", "pw2", 0);
		ok("deleteUser", "{'sessionId':'" + s + "','userId':'" + beta + "'}");
		assertEquals(false, one("hasUser", "{'userId':'" + beta + "'}"));
		assertNull(one("getUserByName", "{'userName':'beta'}"));
		// Deleting a user also removes the user from role membership.
		assertFalse(set(ok("getUsersByRole", "{'role':'r'}")).contains(beta));
		assertEquals("NoSuchUserException", fail("deleteUser", "{'sessionId':'" + s + "','userId':'" + beta + "'}"));
	}

	@Test
	public void lockedUserLosesSessions() {
		String user = create("locky", "");
		String s = open("locky", "pw", 0);
		// Locking the user also ends the user's open session s.
		ok("lockUser", "{'sessionId':'" + rootSession() + "','userId':'" + user + "'}");
		assertEquals(true, one("isUserLocked", "{'userId':'" + user + "'}"));
		assertEquals(false, one("isSessionValid", sid(s)));
		assertEquals("LockedUserException", fail("openSession",
				"{'userName':'locky','password':'pw','beginAccess':false,'keepSignedInPeriod':0}"));
		ok("unlockUser", "{'sessionId':'" + rootSession() + "','userId':'" + user + "'}");
		open("locky", "pw", 0);
		// a draft account ("lock") starts locked
		create("draft", ",'lock':true");
		assertEquals("LockedUserException", fail("openSession",
				"{'userName':'draft','password':'pw','beginAccess':false,'keepSignedInPeriod':0}"));
	}

	@Test
	public void switchUserAndInvalidateUserSessions() {
		String a = create("switchA", ",'roles':['UM_ROOT']");
		String b = create("switchB", "");
		String draft = create("switchLocked", ",'lock':true");
		String s = open("switchA", "pw", 0);
		// A locked user cannot be switched to.
		assertEquals("LockedUserException",
				fail("switchUser", "{'sessionId':'" + s + "','userId':'" + draft + "','beginAccess':false}"));
		// Switching gives a new session for the target user and ends the old session.
		String s2 = (String) one("switchUser", "{'sessionId':'" + s + "','userId':'" + b + "','beginAccess':false}");
		assertEquals(b, one("getUser", sid(s2)));
		assertEquals(false, one("isSessionValid", sid(s)));

		String a1 = open("switchA", "pw", 0);
		String a2 = open("switchA", "pw", 0);
		// Exactly two sessions are counted, because s, switchA's earlier session, already ended
		// when the user was switched.
		assertEquals(2, one("invalidateUserSessions", "{'sessionId':'" + rootSession() + "','userId':'" + a + "'}"));
		assertEquals(false, one("isSessionValid", sid(a1)));
		assertEquals(false, one("isSessionValid", sid(a2)));
		assertEquals(false, one("isUserOnline", "{'userId':'" + a + "'}"));
		// After every session is ended, a repeat call counts 0.
		assertEquals(0, one("invalidateUserSessions", "{'sessionId':'" + rootSession() + "','userId':'" + a + "'}"));
	}

	/** Other users and roles are for a valid session of a root user; the own user for any valid session. */
	@Test
	public void privileges() {
		String plain = create("plain", "");
		String other = create("plainOther", "");
		String s = open("plain", "pw", 0);
		// Once the root user exists, createUser without a session fails.
		assertEquals("InvalidSessionException", fail("createUser", "{'userName':'noSession','password':'x'}"));
		assertEquals("InsufficientPrivilegesException",
				fail("createUser", "{'sessionId':'" + s + "','userName':'byPlain','password':'x','roles':['UM_ROOT']}"));
		// bad uses a made-up session id and mine uses a valid session without root. Each method
		// below fails the session check with the first and the privilege check with the second.
		String bad = "{'sessionId':'bogus','userId':'" + other + "',";
		String mine = "{'sessionId':'" + s + "','userId':'" + other + "',";
		for (String method : new String[] { "deleteUser", "lockUser", "unlockUser", "invalidateUserSessions" }) {
			assertEquals(method, "InvalidSessionException", fail(method, bad + "}"));
			assertEquals(method, "InsufficientPrivilegesException", fail(method, mine + "}"));
		}
		assertEquals("InvalidSessionException", fail("switchUser", bad + "'beginAccess':false}"));
		assertEquals("InsufficientPrivilegesException", fail("switchUser", mine + "'beginAccess':false}"));
		assertEquals("InsufficientPrivilegesException", fail("setUserName", mine + "'userName':'x'}"));
		assertEquals("InsufficientPrivilegesException", fail("setUserPassword", mine + "'password':'x'}"));
		assertEquals("InvalidSessionException", fail("setUserPassword", bad + "'password':'x'}"));
		assertEquals("InsufficientPrivilegesException", fail("setUserProperties", mine + "'properties':{'k':'v'}}"));
		assertEquals("InsufficientPrivilegesException", fail("grantRole", mine + "'role':'UM_ROOT'}"));
		// The own-user rule does not cover roles, so a plain user cannot grant itself UM_ROOT.
		assertEquals("InsufficientPrivilegesException",
				fail("grantRole", "{'sessionId':'" + s + "','userId':'" + plain + "','role':'UM_ROOT'}"));
		assertEquals("InsufficientPrivilegesException", fail("revokeRoles", mine + "'roles':['r']}"));
		// Read queries need no session at all.
		assertEquals(false, one("isUserLocked", "{'userId':'" + other + "'}"));
		assertEquals("plainOther", one("getUserName", "{'userId':'" + other + "'}"));
		// the own user needs no root role
		ok("setUserPassword", "{'sessionId':'" + s + "','userId':'" + plain + "','password':'pw2'}");
		// Counts 1, the session s, which is still valid after its own password change.
		assertEquals(1, one("invalidateUserSessions", "{'sessionId':'" + s + "','userId':'" + plain + "'}"));
	}

	@Test
	public void badRequests() {
		// An unknown params key and null params each fail with a reported exception name.
		assertEquals("IllegalArgumentException", fail("getUser", "{'other':1}"));
		assertEquals("NullPointerException", fail("getUser", null));
		// Checked through raw, not fail, because this message only has to contain "no such method"
		// and need not be JSON.
		IServiceResponse response = raw("noSuchMethod", "{}");
		assertFalse(response.isSuccess());
		assertTrue(response.getReturnMessage().contains("no such method"));
	}
}
