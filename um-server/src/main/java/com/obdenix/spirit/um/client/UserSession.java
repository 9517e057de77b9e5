/*
 * Holds one UM session id together with the id of its user and runs the user-changing calls in
 * that session. Each method sends the session id and its arguments through the UMClient that made
 * it, naming the UM exceptions it expects back. Any other UM exception the service reports reaches
 * the caller as IllegalStateException. Only UMClient creates instances, through the
 * package-private constructor, after it has read the user of the session.
 */
package com.obdenix.spirit.um.client;

import com.obdenix.spirit.um.InsufficientPrivilegesException;
import com.obdenix.spirit.um.InvalidSessionException;
import com.obdenix.spirit.um.NoSuchUserException;
import com.obdenix.spirit.um.UserNameConflictException;

import java.util.Map;
import java.util.Set;

/**
 * A signed-in UM session; the calls that change users run in it.
 */
public class UserSession {

	private final UMClient client;

	private final String sessionId;

	private final String userId;

	UserSession(UMClient client, String sessionId, String userId) {
		this.client = client;
		this.sessionId = sessionId;
		this.userId = userId;
	}

	/**
	 * Package-private so UMClient can end the web request's access to this session without
	 * exposing the id to callers.
	 */
	String getSessionId() {
		return sessionId;
	}

	/**
	 * @return id of the session's user.
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * @param lock true for a locked (draft) account.
	 * @return the new user's id.
	 */
	public String createUser(String userName, String password, boolean lock,
			Map<String, String> properties, Map<String, String> securityQuestions,
			Set<String> roles) throws InvalidSessionException,
			InsufficientPrivilegesException, UserNameConflictException {
		// UMClient.params turns both maps into JSON objects and the role set into a JSON array,
		// and a null map becomes JSON null. The first element of the returned array is the new
		// user's id.
		return client.call("createUser", UMClient.params("sessionId", sessionId,
				"userName", userName, "password", password, "lock", lock,
				"properties", properties, "securityQuestions", securityQuestions,
				"roles", roles), InvalidSessionException.class,
				InsufficientPrivilegesException.class,
				UserNameConflictException.class).getString(0);
	}

	public void deleteUser(String userId) throws InvalidSessionException,
			InsufficientPrivilegesException, NoSuchUserException {
		client.call("deleteUser", UMClient.params("sessionId", sessionId,
				"userId", userId), InvalidSessionException.class,
				InsufficientPrivilegesException.class, NoSuchUserException.class);
	}

	public void setUserName(String userId, String userName)
			throws InvalidSessionException, InsufficientPrivilegesException,
			NoSuchUserException, UserNameConflictException {
		// Uses the four-class overload of call because a rename can also fail on a name conflict.
		client.call("setUserName", UMClient.params("sessionId", sessionId,
				"userId", userId, "userName", userName),
				InvalidSessionException.class,
				InsufficientPrivilegesException.class,
				NoSuchUserException.class, UserNameConflictException.class);
	}

	public void setUserPassword(String userId, String password)
			throws InvalidSessionException, InsufficientPrivilegesException,
			NoSuchUserException {
		client.call("setUserPassword", UMClient.params("sessionId", sessionId,
				"userId", userId, "password", password),
				InvalidSessionException.class,
				InsufficientPrivilegesException.class, NoSuchUserException.class);
	}

	/**
	 * @param properties a null value removes the property.
	 */
	public void setUserProperties(String userId, Map<String, String> properties)
			throws InvalidSessionException, InsufficientPrivilegesException,
			NoSuchUserException {
		// A null map value reaches the service as JSON null, which is how a property is asked to
		// be removed.
		client.call("setUserProperties", UMClient.params("sessionId", sessionId,
				"userId", userId, "properties", properties),
				InvalidSessionException.class,
				InsufficientPrivilegesException.class, NoSuchUserException.class);
	}

	/**
	 * Signs out: ends the session (and the kept sign-in); if it is the current one, there is no
	 * current session any more.
	 */
	public void invalidate() {
		// The current session is cleared first, so its HTTP-session entry and sign-in cookie go
		// and its access ends while the session is still valid. Done the other way round, the
		// endSessionAccess inside clearCurrent would fail and only be swallowed.
		if (sessionId.equals(client.currentSessionId())) {
			client.clearCurrent();
		}
		// Runs even when this is not the current session. invalidateSession declares no UM
		// exception, so any failure surfaces as IllegalStateException.
		client.call("invalidateSession", UMClient.params("sessionId", sessionId));
	}
}
