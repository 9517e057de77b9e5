/*
 * Declares the storage contract that UserManagerImpl delegates to. It covers user lookup and
 * search, passwords and lock state, properties, security questions, roles, and records of sessions
 * kept signed in. Users are addressed by an id string, which createUser returns and getUserByName
 * resolves, while getUserName and setUserName work on the name itself. In sign-in, UserManagerImpl
 * turns a name and password into an id with checkUserSignIn and records a staying session with
 * keepUserSignedIn. Later it recovers that user with getUserBySession, moves the record to a fresh
 * id with changeSession, and drops it with userSignedOut.
 */
package com.obdenix.spirit.um.server;

import com.obdenix.spirit.um.AuthenticationFailedException;
import com.obdenix.spirit.um.LockedUserException;
import com.obdenix.spirit.um.NoSuchUserException;
import com.obdenix.spirit.um.UserNameConflictException;

import java.util.Map;
import java.util.Set;

/**
 * User database.
 */
public interface UserDatabase {
	
	public boolean hasUser(String user);

	public String getUserName(String user) throws NoSuchUserException;

	public boolean isPasswordCorrect(String user, String password)
			throws NoSuchUserException;
	
	public boolean isUserLocked(String user) throws NoSuchUserException;
	
	public Set<String> getUserPropertyNames(String user)
			throws NoSuchUserException;
	
	public Map<String, String> getUserProperties(String user,
			Set<String> propertyNames) throws NoSuchUserException;

	public Set<String> getAllUsers();

	public String getUserByName(String userName);

	public Set<String> getUsersByNamesLike(String pattern);

	public Set<String> getUsersByProperties(Map<String, String> propertyValues,
			boolean fuzzy);

	public Set<String> getUsersByRole(String role);
	
	/**
	 * UserManagerImpl shows callers only the keys of this map as the questions, and compares the
	 * whole map against supplied answers when resetting a password.
	 */
	public Map<String, String> getUserSecurityQuestions(String user)
			throws NoSuchUserException;
	
	public boolean isUserInRole(String user, String role)
			throws NoSuchUserException;
	
	public Set<String> getUserRoles(String user)
			throws NoSuchUserException;

	/**
	 * Returns the new user's id. UserManagerImpl skips its privilege check while getAllUsers is
	 * empty, so the first account can be created without a valid session.
	 */
	public String createUser(String userName, String password,
			boolean draftAccount, Map<String, String> propertyValues,
			Map<String, String> securityAnswers, Set<String> roles)
			throws UserNameConflictException;

	public void deleteUser(String user) throws NoSuchUserException;
	
	public void setUserName(String user, String userName)
			throws NoSuchUserException, UserNameConflictException;
	
	public void setUserPassword(String user, String password)
			throws NoSuchUserException;
	
	public void setUserSecurityQuestions(String user,
			Map<String, String> securityQuestions) throws NoSuchUserException;
	
	public void setUserProperties(String user,
			Map<String, String> propertyValues) throws NoSuchUserException;
	
	public void addRoles(String user, Set<String> roles)
			throws NoSuchUserException;

	public void removeRoles(String user, Set<String> roles)
			throws NoSuchUserException;

	public void lockUser(String user) throws NoSuchUserException;

	public void unlockUser(String user) throws NoSuchUserException;

	/**
	 * @param sessionId server session id.
	 * @return null if the session is not a staying one, otherwise id of the
	 * user holding the live session.
	 */
	public String getUserBySession(String sessionId);
	
	/**
	 * Only called by UserManagerImpl.openSession when keepSignedInPeriod is greater than zero.
	 */
	public void keepUserSignedIn(String sessionId, String user,
			int keepSignedInPeriod) throws NoSuchUserException;

	public void userSignedOut(String sessionId);

	/**
	 * getNewSession calls this with the old and new ids and ignores the boolean result.
	 */
	public boolean changeSession(String fromSessionId, String toSessionId);

	/**
	 * Returns the user id that openSession stores in the new session; the exceptions propagate
	 * before any session is created.
	 */
	public String checkUserSignIn(String userName, String password)
			throws NoSuchUserException, LockedUserException,
			AuthenticationFailedException;
}
