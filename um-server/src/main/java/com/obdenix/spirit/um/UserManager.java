/*
 * Declares the user-management operations behind the UM service, which the UM client calls by
 * method name. Sessions are named by string ids. Calls that change users take the acting session
 * id first and may fail with InvalidSessionException or InsufficientPrivilegesException, while
 * lookups take only a user id. A session's life is bracketed by beginSessionAccess and
 * endSessionAccess. The client begins an access on each web request and ends it when the request
 * ends, or at once outside a request.
 */
package com.obdenix.spirit.um;

import java.util.Map;
import java.util.Set;

/**
 * User management: sessions, users, their properties, roles and security questions.
 * Users are named by their user id; the user name is the sign-in name.
 */
public interface UserManager {

	/**
	 * The client always passes beginAccess as false and keepSignedInPeriod in hours, 0 for none.
	 * It reads the result as the new session id and then calls getUser on it. LockedUserException
	 * and AuthenticationFailedException separate a locked account from a wrong password.
	 */
	public String openSession(String userName, String password,
			boolean beginAccess, int keepSignedInPeriod)
			throws NoSuchUserException, LockedUserException,
			AuthenticationFailedException;

	/**
	 * @return a new session of the user of the old (or kept-signed-in) session, null if none.
	 */
	public String getNewSession(String oldSessionId, boolean beginAccess);

	public boolean isSessionValid(String sessionId);

	/**
	 * Maps a session to its user id, which the client stores in UserSession. An invalid or expired
	 * session, or one whose user is locked, gives InvalidSessionException.
	 */
	public String getUser(String sessionId) throws InvalidSessionException;

	public void invalidateSession(String sessionId);

	/**
	 * The client pairs every successful call with endSessionAccess. When this throws
	 * InvalidSessionException, the client treats the session as gone and tries getNewSession
	 * instead.
	 */
	public void beginSessionAccess(String sessionId)
			throws InvalidSessionException;

	public void endSessionAccess(String sessionId)
			throws InvalidSessionException;

	public long getSessionCreationTime(String sessionId)
			throws InvalidSessionException;

	public long getSessionLastAccessedTime(String sessionId)
			throws InvalidSessionException;

	public long getSessionThisAccessedTime(String sessionId)
			throws InvalidSessionException;

	public int getSessionMaxInactiveInterval(String sessionId)
			throws InvalidSessionException;

	public void setSessionMaxInactiveInterval(String sessionId,
			int maxInactiveInterval) throws InvalidSessionException;

	public Set<String> getOnlineUsers();

	public boolean isUserOnline(String user);

	public boolean hasUser(String user);

	/**
	 * Turns a user id into its sign-in name; getUserByName goes the other way.
	 */
	public String getUserName(String user) throws NoSuchUserException;

	public String getUserProperty(String user, String propertyName)
			throws NoSuchUserException;

	public Set<String> getUserPropertyNames(String user)
			throws NoSuchUserException;

	public Map<String, String> getUserProperties(String user,
			Set<String> propertyNames) throws NoSuchUserException;

	public Set<String> getAllUsers();

	/**
	 * Takes a sign-in name rather than an id; the client reads a null result as no such user.
	 */
	public String getUserByName(String userName);

	public Set<String> getUsersByNamesLike(String pattern);

	public Set<String> getUsersByProperty(String propertyName,
			String propertyValue, boolean fuzzy);

	public Set<String> getUsersByProperties(Map<String, String> properties,
			boolean fuzzy);

	public Set<String> getUsersByRole(String role);

	/**
	 * Keyed by sign-in name, not user id, and needs no session. With resetUserPassword it lets a
	 * user who cannot sign in fetch their questions and then answer them to set a new password.
	 */
	public Set<String> getUserSecurityQuestions(String userName)
			throws NoSuchUserException;

	public boolean isUserInRole(String user, String role)
			throws NoSuchUserException;

	public Set<String> getUserRoles(String user) throws NoSuchUserException;

	/**
	 * When draftAccount is true the account is created locked. The result is the new user's id,
	 * and a name already held by another user gives UserNameConflictException.
	 */
	public String createUser(String sessionId, String userName,
			String password, boolean draftAccount,
			Map<String, String> propertyValues,
			Map<String, String> securityAnswers, Set<String> roles)
			throws InvalidSessionException, InsufficientPrivilegesException,
			UserNameConflictException;

	public void deleteUser(String sessionId, String user)
			throws InvalidSessionException, InsufficientPrivilegesException,
			NoSuchUserException;

	public void setUserName(String sessionId, String user, String userName)
			throws InvalidSessionException, InsufficientPrivilegesException,
			NoSuchUserException, UserNameConflictException;

	public void setUserPassword(String sessionId, String user, String password)
			throws InvalidSessionException, InsufficientPrivilegesException,
			NoSuchUserException;

	public void resetUserPassword(String userName,
			Map<String, String> securityAnswers, String newPassword)
			throws NoSuchUserException, LockedUserException,
			AuthenticationFailedException;

	/**
	 * Takes no user id, so the user whose questions change can only come from the session. Unlike
	 * the other setters, it declares no privilege failure.
	 */
	public void setUserSecurityQuestions(String sessionId,
			Map<String, String> securityQuestions)
			throws InvalidSessionException;

	public void setUserProperty(String sessionId, String user,
			String propertyName, String propertyValue)
			throws InvalidSessionException, InsufficientPrivilegesException,
			NoSuchUserException;

	public void setUserProperties(String sessionId, String user,
			Map<String, String> properties) throws InvalidSessionException,
			InsufficientPrivilegesException, NoSuchUserException;

	/**
	 * Single and set forms of granting and revoking roles share the same failure cases.
	 */
	public void grantRole(String sessionId, String user, String role)
			throws InvalidSessionException, NoSuchUserException,
			InsufficientPrivilegesException;

	public void grantRoles(String sessionId, String user, Set<String> roles)
			throws InvalidSessionException, NoSuchUserException,
			InsufficientPrivilegesException;

	public void revokeRole(String sessionId, String user, String role)
			throws InvalidSessionException, NoSuchUserException,
			InsufficientPrivilegesException;

	public void revokeRoles(String sessionId, String user, Set<String> roles)
			throws InvalidSessionException, NoSuchUserException,
			InsufficientPrivilegesException;

	/**
	 * A locked user's sign-in fails with LockedUserException, and that user's sessions count as
	 * invalid.
	 */
	public void lockUser(String sessionId, String user)
			throws InvalidSessionException, InsufficientPrivilegesException,
			NoSuchUserException;

	public void unlockUser(String sessionId, String user)
			throws InvalidSessionException, InsufficientPrivilegesException,
			NoSuchUserException;

	public boolean isUserLocked(String user) throws NoSuchUserException;

	/**
	 * @return how many sessions of the user were invalidated.
	 */
	public int invalidateUserSessions(String sessionId, String user)
			throws InvalidSessionException, InsufficientPrivilegesException,
			NoSuchUserException;

	/**
	 * Ends the session and opens one for the given user.
	 */
	public String switchUser(String sessionId, String user,
			boolean beginAccess) throws InvalidSessionException,
			InsufficientPrivilegesException, NoSuchUserException,
			LockedUserException;
}
