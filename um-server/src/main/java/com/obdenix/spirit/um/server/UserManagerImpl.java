/*
 * Implements user management on top of a UserDatabase and an in-process SessionManager. Signing in
 * creates a session whose "userId" attribute ties it to a user id, and most queries pass straight
 * through to the database. onlineUserSessions maps each user id to that user's live session ids.
 * Opening, renewing and switching sessions add to it under a per-user write lock, and the
 * sessionDestroyed callback registered in the constructor prunes it. Changes to users first run
 * checkPrivileges, and staying sign-ins are also recorded in the database so getNewSession can
 * recover a user after the in-memory session is gone.
 */
package com.obdenix.spirit.um.server;

import com.obdenix.session.Session;
import com.obdenix.session.SessionEvent;
import com.obdenix.session.SessionException;
import com.obdenix.session.SessionListener;
import com.obdenix.session.SessionManager;
import com.obdenix.session.SessionManagerImpl;
import com.obdenix.spirit.um.AuthenticationFailedException;
import com.obdenix.spirit.um.InsufficientPrivilegesException;
import com.obdenix.spirit.um.InvalidSessionException;
import com.obdenix.spirit.um.LockedUserException;
import com.obdenix.spirit.um.NoSuchUserException;
import com.obdenix.spirit.um.UserManager;
import com.obdenix.spirit.um.UserNameConflictException;
import com.obdenix.spirit.um.server.userdb.UserDatabaseFactory;
import com.obdenix.spirit.um.util.concurrent.ReadWriteLockManager;
import com.obdenix.spirit.um.util.concurrent.ReentrantReadWriteLockManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Server User manager implementation.
 */
public class UserManagerImpl implements UserManager, SessionListener {

	/**
	 * Role name checkPrivileges tests for; its holders may act on other users and perform
	 * root-only operations.
	 */
	public static final String ROLE_ROOT = "UM_ROOT";
	
	/**
	 * Session attribute key under which each session keeps its user id; sessionDestroyed reads it
	 * to find the set to prune.
	 */
	private static final String ATTR_USER_ID = "userId";

	private final UserDatabase userDatabase = UserDatabaseFactory
			.getUserDatabase();

	private final SessionManager sessionManager = new SessionManagerImpl(null);
	
	/**
	 * A user id is a key only while its set is non-empty, which getOnlineUsers and isUserOnline
	 * rely on to mean "online". The HashSet values are read and changed only while holding that
	 * user's write lock.
	 */
	private final ConcurrentHashMap<String, Set<String>> onlineUserSessions =
			new ConcurrentHashMap<String, Set<String>>();

	/**
	 * Per-user locks keyed by user id. They make the get-or-create of a set, and every add or
	 * remove on it, atomic with respect to other sign-ins and destructions for the same user.
	 */
	private final ReadWriteLockManager<String> onlineUserLocks =
			new ReentrantReadWriteLockManager<String>();

	/**
	 * Constructor.
	 */
	public UserManagerImpl() {
		// Registering makes sessionDestroyed run for this manager's sessions, which keeps
		// onlineUserSessions in step with live sessions.
		sessionManager.addListener(this);
	}

	public void sessionCreated(SessionEvent sessionEvent) {
		//do nothing.
	}

	/**
	 * Removes the destroyed session's id from its user's set and drops the user's entry once the
	 * set is empty, so the user stops counting as online. Sessions with no userId attribute are
	 * ignored.
	 */
	public void sessionDestroyed(SessionEvent sessionEvent) {
		try {
			String userId = (String) sessionEvent.getSession().getAttribute(
				ATTR_USER_ID);
			if (userId != null) {
				onlineUserLocks.writeLock(userId);
				try {
					Set<String> sessionIds = onlineUserSessions.get(userId);
					sessionIds.remove(sessionEvent.getSession().getId());
					if (sessionIds.size() == 0) {
						onlineUserSessions.remove(userId);
					}
				} finally {
					onlineUserLocks.writeUnlock(userId);
				}
			}
		} catch (SessionException se) {
			// The method declares no checked exceptions, so a SessionException is rethrown
			// unchecked.
			throw new IllegalStateException(se);
		}
	}

	/**
	 * Credentials are checked first, so a wrong password, a locked user or an unknown name throws
	 * before any session exists. For example, a keepSignedInPeriod of 0 skips the database record,
	 * so once the in-memory session is gone getNewSession cannot recover the user.
	 */
	public String openSession(String userName, String password,
			boolean beginAccess, int keepSignedInPeriod)
			throws NoSuchUserException, LockedUserException,
			AuthenticationFailedException {
		String userId = userDatabase.checkUserSignIn(userName, password);
		Session session = sessionManager.createSession();
		try {
			// Access is begun before the attribute is set and the id registered. When beginAccess
			// is false it is ended only after registration, so the caller receives a session that
			// is not in access.
			session.beginAccess();
			session.setAttribute(ATTR_USER_ID, userId);
			onlineUserLocks.writeLock(userId);
			try {
				Set<String> sessionIds = onlineUserSessions.get(userId);
				if (sessionIds == null) {
					sessionIds = new HashSet<String>();
					onlineUserSessions.put(userId, sessionIds);
				}
				sessionIds.add(session.getId());
				if (!beginAccess) {
					session.endAccess();
				}
			} finally {
				onlineUserLocks.writeUnlock(userId);
			}
		} catch (SessionException se) {
			throw new IllegalStateException(se);
		}
		if (keepSignedInPeriod > 0) {
			try {
				userDatabase.keepUserSignedIn(session.getId(), userId,
						keepSignedInPeriod);
			} catch (NoSuchUserException nsue) {
				// If the user vanished between sign-in and recording, the new session is
				// invalidated before rethrowing, so no session is left for a missing user.
				session.invalidate();
				throw nsue;
			}
		}
		return session.getId();
	}

	/**
	 * Replaces a session with a new one for the same user, or returns null when no user can be
	 * found. The user comes from the old in-memory session if it still passes isSessionValid, and
	 * that session is then invalidated. Otherwise the user comes from the database's
	 * kept-signed-in record; for example, after an expired session whose id was kept for some
	 * period, the id still yields its user.
	 */
	public String getNewSession(String oldSessionId, boolean beginAccess) {
		String userId = null;
		if (isSessionValid(oldSessionId)) {
			Session session = sessionManager.getSession(oldSessionId);
			if (session != null) {
				try {
					userId = (String) session.getAttribute(ATTR_USER_ID);
					// Invalidated only after the id is read. A SessionException leaves userId
					// null, so the database lookup below is tried.
					session.invalidate();
				} catch (SessionException se) {
					//ignore.
				}
			}
		}
		if (userId == null) {
			userId = userDatabase.getUserBySession(oldSessionId);
		}
		if (userId == null) {
			return null;
		}
		Session session = sessionManager.createSession();
		try {
			session.beginAccess();
			session.setAttribute(ATTR_USER_ID, userId);
			onlineUserLocks.writeLock(userId);
			try {
				Set<String> sessionIds = onlineUserSessions.get(userId);
				if (sessionIds == null) {
					sessionIds = new HashSet<String>();
					onlineUserSessions.put(userId, sessionIds);
				}
				sessionIds.add(session.getId());
				if (!beginAccess) {
					session.endAccess();
				}
			} finally {
				onlineUserLocks.writeUnlock(userId);
			}
		} catch (SessionException se) {
			throw new IllegalStateException(se);
		}
		// Moves any kept-signed-in record to the new id so the next renewal can find it.
		userDatabase.changeSession(oldSessionId, session.getId());
		return session.getId();
	}
	
	/**
	 * A session counts as valid only if it exists, reports itself valid, and belongs to an
	 * existing, unlocked user. A session of a locked or deleted user is invalidated here as a side
	 * effect, so locking a user ends each of their sessions the next time it is checked.
	 */
	public boolean isSessionValid(String sessionId) {
		Session session = sessionManager.getSession(sessionId);
		if (session != null && session.isValid()) {
			try {
				String userId = (String) session.getAttribute(ATTR_USER_ID);
				try {
					if (!isUserLocked(userId)) {
						return true;
					}
				} catch (NoSuchUserException nsue) {
					// ignore.
				}
				// Reached when the user is locked or no longer exists.
				session.invalidate();
				return false;
			} catch (SessionException se) {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * The session is looked up again after the validity check, and a null here is reported as an
	 * invalid session just like a failed check.
	 */
	public String getUser(String sessionId) throws InvalidSessionException {
		if (!isSessionValid(sessionId)) {
			throw new InvalidSessionException();
		}
		Session session = sessionManager.getSession(sessionId);
		if (session == null) {
			throw new InvalidSessionException();
		}
		try {
			return (String) session.getAttribute(ATTR_USER_ID);
		} catch (SessionException se) {
			throw new InvalidSessionException();
		}
	}
	
	/**
	 * Works even when the in-memory session is already gone. The database record of a kept sign-in
	 * is removed too, so getNewSession can no longer revive this id.
	 */
	public void invalidateSession(String sessionId) {
		Session session = sessionManager.getSession(sessionId);
		if (session != null) {
			session.invalidate();
		}
		userDatabase.userSignedOut(sessionId);
	}
	
	/**
	 * Same pattern as the other session accessors below: validity check (which may invalidate a
	 * locked user's session), a second lookup, then the call, with any SessionException mapped to
	 * InvalidSessionException.
	 */
	public void beginSessionAccess(String sessionId)
			throws InvalidSessionException {
		if (!isSessionValid(sessionId)) {
			throw new InvalidSessionException();
		}
		Session session = sessionManager.getSession(sessionId);
		if (session == null) {
			throw new InvalidSessionException();
		}
		try {
			session.beginAccess();
		} catch (SessionException se) {
			throw new InvalidSessionException();
		}
	}

	/**
	 * Ends the access that openSession, getNewSession or beginSessionAccess began.
	 */
	public void endSessionAccess(String sessionId)
			throws InvalidSessionException {
		if (!isSessionValid(sessionId)) {
			throw new InvalidSessionException();
		}
		Session session = sessionManager.getSession(sessionId);
		if (session == null) {
			throw new InvalidSessionException();
		}
		try {
			session.endAccess();
		} catch (SessionException se) {
			throw new InvalidSessionException();
		}
	}
	
	public long getSessionCreationTime(String sessionId)
			throws InvalidSessionException {
		if (!isSessionValid(sessionId)) {
			throw new InvalidSessionException();
		}
		Session session = sessionManager.getSession(sessionId);
		if (session == null) {
			throw new InvalidSessionException();
		}
		try {
			return session.getCreationTime();
		} catch (SessionException se) {
			throw new InvalidSessionException();
		}
	}

	public long getSessionLastAccessedTime(String sessionId)
			throws InvalidSessionException {
		if (!isSessionValid(sessionId)) {
			throw new InvalidSessionException();
		}
		Session session = sessionManager.getSession(sessionId);
		if (session == null) {
			throw new InvalidSessionException();
		}
		try {
			return session.getLastAccessedTime();
		} catch (SessionException se) {
			throw new InvalidSessionException();
		}
	}

	public long getSessionThisAccessedTime(String sessionId)
			throws InvalidSessionException {
		if (!isSessionValid(sessionId)) {
			throw new InvalidSessionException();
		}
		Session session = sessionManager.getSession(sessionId);
		if (session == null) {
			throw new InvalidSessionException();
		}
		try {
			return session.getThisAccessedTime();
		} catch (SessionException se) {
			throw new InvalidSessionException();
		}
	}

	public int getSessionMaxInactiveInterval(String sessionId)
			throws InvalidSessionException {
		if (!isSessionValid(sessionId)) {
			throw new InvalidSessionException();
		}
		Session session = sessionManager.getSession(sessionId);
		if (session == null) {
			throw new InvalidSessionException();
		}
		try {
			return session.getMaxInactiveInterval();
		} catch (SessionException se) {
			throw new InvalidSessionException();
		}
	}
	
	/**
	 * Validated like the getters, so the interval cannot be changed on a session of a locked user.
	 */
	public void setSessionMaxInactiveInterval(String sessionId,
			int maxInactiveInterval) throws InvalidSessionException {
		if (!isSessionValid(sessionId)) {
			throw new InvalidSessionException();
		}
		Session session = sessionManager.getSession(sessionId);
		if (session == null) {
			throw new InvalidSessionException();
		}
		try {
			session.setMaxInactiveInterval(maxInactiveInterval);
		} catch (SessionException se) {
			throw new InvalidSessionException();
		}
	}
	
	public Set<String> getOnlineUsers() {
		// A copy, so callers get a snapshot that later sign-ins and sign-outs do not change.
		return new HashSet<String>(onlineUserSessions.keySet());
	}
	
	public boolean isUserOnline(String user) {
		// The hasUser check makes a deleted user report as offline even while sessions for that id
		// remain.
		return hasUser(user) && onlineUserSessions.containsKey(user);
	}

	public boolean hasUser(String user) {
		return userDatabase.hasUser(user);
	}

	public String getUserName(String user) throws NoSuchUserException {
		return userDatabase.getUserName(user);
	}

	/**
	 * Reads one property through getUserProperties; returns null when the returned map has no
	 * entry for the name.
	 */
	public String getUserProperty(String user, String propertyName)
			throws NoSuchUserException {
		Set<String> propertyNames = new HashSet<String>();
		propertyNames.add(propertyName);
		Map<String, String> userProperties = getUserProperties(user,
				propertyNames);
		return userProperties.get(propertyName);
	}

	public Set<String> getUserPropertyNames(String user)
			throws NoSuchUserException {
		return userDatabase.getUserPropertyNames(user);
	}

	public Map<String, String> getUserProperties(String user,
			Set<String> propertyNames) throws NoSuchUserException {
		// A null set means all properties, at the cost of one extra database call to list their
		// names.
		if (propertyNames == null) {
			propertyNames = getUserPropertyNames(user);
		}
		return userDatabase.getUserProperties(user, propertyNames);
	}

	public Set<String> getAllUsers() {
		return userDatabase.getAllUsers();
	}

	public String getUserByName(String userName) {
		return userDatabase.getUserByName(userName);
	}

	public Set<String> getUsersByNamesLike(String pattern) {
		return userDatabase.getUsersByNamesLike(pattern);
	}

	public Set<String> getUsersByProperty(String propertyName,
			String propertyValue, boolean fuzzy) {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(propertyName, propertyValue);
		return getUsersByProperties(properties, fuzzy);
	}

	public Set<String> getUsersByProperties(Map<String, String> properties,
			boolean fuzzy) {
		return userDatabase.getUsersByProperties(properties, fuzzy);
	}

	public Set<String> getUsersByRole(String role) {
		return userDatabase.getUsersByRole(role);
	}
	
	/**
	 * Takes a user name, not an id. Only the questions (map keys) are returned, never the stored
	 * answers.
	 */
	public Set<String> getUserSecurityQuestions(String userName)
			throws NoSuchUserException {
		String userId = getUserByName(userName);
		if (userId == null) {
			throw new NoSuchUserException();
		}
		return userDatabase.getUserSecurityQuestions(userId).keySet();
	}
	
	public boolean isUserInRole(String user, String role)
			throws NoSuchUserException {
		return userDatabase.isUserInRole(user, role);
	}
	
	public Set<String> getUserRoles(String user)
			throws NoSuchUserException {
		return userDatabase.getUserRoles(user);
	}

	public String createUser(String sessionId, String userName,
			String password, boolean draftAccount,
			Map<String, String> propertyValues,
			Map<String, String> securityAnswers, Set<String> roles)
			throws InvalidSessionException, InsufficientPrivilegesException,
			UserNameConflictException {
		// Bootstrap rule: while the database holds no users, anyone may create one, even with a
		// null sessionId. After that, a root session is required.
		if (!userDatabase.getAllUsers().isEmpty()) {
			checkPrivileges(sessionId, null, true);
		}
		return userDatabase.createUser(userName, password, draftAccount,
				propertyValues, securityAnswers, roles);
	}

	/**
	 * A null user means the session's own user. Example: with user null and rootOnly false,
	 * checkPrivileges only needs a valid session, so any user can delete their own account, while
	 * deleting another user needs UM_ROOT.
	 */
	public void deleteUser(String sessionId, String user)
			throws InvalidSessionException, InsufficientPrivilegesException,
			NoSuchUserException {
		checkPrivileges(sessionId, user, false);
		if (user == null) {
			user = getUser(sessionId);
		}
		userDatabase.deleteUser(user);
	}

	public void setUserName(String sessionId, String user, String userName)
			throws InvalidSessionException, InsufficientPrivilegesException,
			NoSuchUserException, UserNameConflictException {
		checkPrivileges(sessionId, user, false);
		if (user == null) {
			user = getUser(sessionId);
		}
		userDatabase.setUserName(user, userName);
	}

	public void setUserPassword(String sessionId, String user, String password)
			throws InvalidSessionException, InsufficientPrivilegesException,
			NoSuchUserException {
		checkPrivileges(sessionId, user, false);
		if (user == null) {
			user = getUser(sessionId);
		}
		userDatabase.setUserPassword(user, password);
	}
	
	/**
	 * Needs no session. The supplied answers must equal the stored map exactly, with the same keys
	 * and values. For example, a user with no stored answers, or answers given for only one of two
	 * questions, always gets AuthenticationFailedException.
	 */
	public void resetUserPassword(String userName,
			Map<String, String> securityAnswers, String newPassword)
			throws NoSuchUserException, LockedUserException,
			AuthenticationFailedException {
		String user = userDatabase.getUserByName(userName);
		if (user == null) {
			throw new NoSuchUserException();
		}
		Map<String, String> correctSecurityAnswers =
				userDatabase.getUserSecurityQuestions(user);
		if (correctSecurityAnswers == null || correctSecurityAnswers.isEmpty()
				|| !correctSecurityAnswers.equals(securityAnswers)) {
			throw new AuthenticationFailedException();
		}
		userDatabase.setUserPassword(user, newPassword);
	}
	
	/**
	 * Always acts on the session's own user. NoSuchUserException here means the account behind a
	 * valid session was deleted, so that session is ended.
	 */
	public void setUserSecurityQuestions(String sessionId,
			Map<String, String> securityQuestions) throws InvalidSessionException {
		String user = getUser(sessionId);
		try {
			userDatabase.setUserSecurityQuestions(user, securityQuestions);
		} catch (NoSuchUserException nsue) {
			invalidateSession(sessionId);
			throw new InvalidSessionException();
		}
	}
	
	public void setUserProperty(String sessionId, String user,
			String propertyName, String propertyValue)
			throws InvalidSessionException, InsufficientPrivilegesException,
			NoSuchUserException {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(propertyName, propertyValue);
		setUserProperties(sessionId, user, properties);
	}

	/**
	 * Same self-or-root rule as deleteUser; a null user is resolved to the session's user only
	 * after the privilege check.
	 */
	public void setUserProperties(String sessionId, String user,
			Map<String, String> properties) throws InvalidSessionException,
			InsufficientPrivilegesException, NoSuchUserException {
		checkPrivileges(sessionId, user, false);
		if (user == null) {
			user = getUser(sessionId);
		}
		userDatabase.setUserProperties(user, properties);
	}

	public void grantRole(String sessionId, String user, String role)
			throws InvalidSessionException, NoSuchUserException,
			InsufficientPrivilegesException {
		Set<String> roles = new HashSet<String>();
		roles.add(role);
		grantRoles(sessionId, user, roles);
	}

	/**
	 * Root-only, and the user is passed through as given; null is not replaced by the session's
	 * user.
	 */
	public void grantRoles(String sessionId, String user, Set<String> roles)
			throws InvalidSessionException, NoSuchUserException,
			InsufficientPrivilegesException {
		checkPrivileges(sessionId, user, true);
		userDatabase.addRoles(user, roles);
	}

	public void revokeRole(String sessionId, String user, String role)
			throws InvalidSessionException, NoSuchUserException,
			InsufficientPrivilegesException {
		Set<String> roles = new HashSet<String>();
		roles.add(role);
		revokeRoles(sessionId, user, roles);
	}

	public void revokeRoles(String sessionId, String user, Set<String> roles)
			throws InvalidSessionException, NoSuchUserException,
			InsufficientPrivilegesException {
		checkPrivileges(sessionId, user, true);
		userDatabase.removeRoles(user, roles);
	}
	
	/**
	 * Root-only. The locked user's existing sessions fail, and are invalidated, at their next
	 * isSessionValid check.
	 */
	public void lockUser(String sessionId, String user)
			throws InvalidSessionException, InsufficientPrivilegesException,
			NoSuchUserException {
		checkPrivileges(sessionId, user, true);
		userDatabase.lockUser(user);
	}
	
	public void unlockUser(String sessionId, String user)
			throws InvalidSessionException, InsufficientPrivilegesException,
			NoSuchUserException {
		checkPrivileges(sessionId, user, true);
		userDatabase.unlockUser(user);
	}
	
	public boolean isUserLocked(String user) throws NoSuchUserException {
		return userDatabase.isUserLocked(user);
	}
	
	/**
	 * Counts and invalidates a user's live sessions. The set is copied under the lock and iterated
	 * outside it, because invalidation may lead to sessionDestroyed removing entries from the live
	 * set. The result is the number of ids found, including ones whose session was already gone.
	 */
	public int invalidateUserSessions(String sessionId, String user)
			throws InvalidSessionException, InsufficientPrivilegesException,
	        NoSuchUserException {
		checkPrivileges(sessionId, user, false);
		Set<String> sessionIds = null;
		onlineUserLocks.writeLock(user);
		try {
			sessionIds = onlineUserSessions.get(user);
			if (sessionIds == null) {
				return 0;
			}
			sessionIds = new HashSet<String>(sessionIds);
		} finally {
			onlineUserLocks.writeUnlock(user);
		}
		for (String userSessionId : sessionIds) {
			Session session = sessionManager.getSession(userSessionId);
			if (session != null) {
				session.invalidate();
			}
		}
		return sessionIds.size();
	}
	
	/**
	 * Root-only impersonation: the caller's session, including any kept-signed-in record, is ended
	 * and a session for the target user is created without a password. A locked target is rejected
	 * before the caller's session is touched. Unlike openSession, no database record is kept for
	 * the new session.
	 */
	public String switchUser(String sessionId, String user,
			boolean beginAccess) throws InvalidSessionException,
			InsufficientPrivilegesException, NoSuchUserException,
			LockedUserException {
		checkPrivileges(sessionId, user, true);
		if (userDatabase.isUserLocked(user)) {
			throw new LockedUserException();
		}
		invalidateSession(sessionId);
		Session session = sessionManager.createSession();
		try {
			session.beginAccess();
			session.setAttribute(ATTR_USER_ID, user);
			onlineUserLocks.writeLock(user);
			try {
				Set<String> sessionIds = onlineUserSessions.get(user);
				if (sessionIds == null) {
					sessionIds = new HashSet<String>();
					onlineUserSessions.put(user, sessionIds);
				}
				sessionIds.add(session.getId());
				if (!beginAccess) {
					session.endAccess();
				}
			} finally {
				onlineUserLocks.writeUnlock(user);
			}
		} catch (SessionException se) {
			throw new IllegalStateException(se);
		}
		return session.getId();
	}

	/**
	 * The session must be valid; acting on a user other than the session's
	 * own, or on a root-only matter, needs the root role.
	 */
	private void checkPrivileges(String sessionId, String user,
			boolean rootOnly) throws InvalidSessionException,
			InsufficientPrivilegesException {
		String sessionUser = getUser(sessionId);
		// A check is needed when the action is root-only or names a different user. A null user
		// with rootOnly false passes on session validity alone.
		if (rootOnly || (user != null && !user.equals(sessionUser))) {
			try {
				if (!isUserInRole(sessionUser, ROLE_ROOT)) {
					throw new InsufficientPrivilegesException();
				}
			} catch (NoSuchUserException nsue) {
				// The session's own user no longer exists, so this is reported as an invalid
				// session rather than a missing user.
				throw new InvalidSessionException();
			}
		}
	}
	
}
