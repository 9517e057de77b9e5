/*
 * Stores and checks UM user accounts through MetaDBTemplate queries. Most methods first find the
 * USERINFO row through findUser or loadUser, so an unknown id gives NoSuchUserException, then read
 * or write rows in the per-user entities keyed by UserId. Passwords are compared and stored as
 * lower-case hex SHA-256 digests. Kept sign-ins are USERSIGNIN rows with an ExpireTime, and
 * expired ones are deleted when they are read. The methods that must keep user names unique are
 * synchronized on the instance.
 */
package com.obdenix.spirit.um.server.userdb;

import com.obdenix.base.metadb.IMetaObjectImpl;
import com.obdenix.base.metadb.MetaDBTemplate;
import com.obdenix.spirit.um.AuthenticationFailedException;
import com.obdenix.spirit.um.LockedUserException;
import com.obdenix.spirit.um.NoSuchUserException;
import com.obdenix.spirit.um.UserNameConflictException;
import com.obdenix.spirit.um.server.UserDatabase;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The user database on MetaDB: users (USERINFO, password kept as its SHA-256 digest), their
 * properties (USERPROPERTY), roles (USERROLE), security questions with answers (USERSECURITY) and
 * kept sign-ins (USERSIGNIN). Lookups by user name and of properties go through UserCaches.
 * Created by UserDatabaseFactory, which runs each call in one transaction.
 */
public class UserDatabaseImpl implements UserDatabase {

	/**
	 * Entities with no typed class of their own are read and written as IMetaObjectImpl rows by
	 * column name.
	 */
	private static final String USERROLE = "USERROLE";

	private static final String USERSECURITY = "USERSECURITY";

	private static final String USERSIGNIN = "USERSIGNIN";

	private final MetaDBTemplate template = new MetaDBTemplate();

	private final UserCaches caches = UserCaches.getInstance();

	/**
	 * A null id gives false without a query, because findUser returns null for it.
	 */
	public boolean hasUser(String user) {
		return findUser(user) != null;
	}

	public String getUserName(String user) throws NoSuchUserException {
		return loadUser(user).getUserName();
	}

	public boolean isPasswordCorrect(String user, String password)
			throws NoSuchUserException {
		// Compares the hex digest of the given password with the stored digest. Both are
		// lower-case, so plain equals is enough.
		return digest(password).equals(loadUser(user).getPassword());
	}

	public boolean isUserLocked(String user) throws NoSuchUserException {
		// A null lock flag counts as unlocked.
		return Boolean.TRUE.equals(loadUser(user).getLockFlag());
	}

	public Set<String> getUserPropertyNames(String user)
			throws NoSuchUserException {
		// Checked first so an unknown id raises NoSuchUserException instead of giving an empty
		// cache result.
		loadUser(user);
		return caches.getUserPropertyNames(user);
	}

	public Map<String, String> getUserProperties(String user,
			Set<String> propertyNames) throws NoSuchUserException {
		loadUser(user);
		return caches.getUserProperties(user, propertyNames);
	}

	public Set<String> getAllUsers() {
		// The query needs a condition string, and "1 = 1" matches every row.
		return userIds(template.<UserInfo>query(UserInfo.ENTITY_NAME, "1 = 1",
				Collections.<String, Object>emptyMap()));
	}

	public String getUserByName(String userName) {
		return caches.getUserByName(userName);
	}

	/**
	 * @param pattern an SQL LIKE pattern (% and _), case ignored.
	 */
	public Set<String> getUsersByNamesLike(String pattern) {
		// Both sides are upper-cased, so "ad%" matches "Admin" and "ADMIN".
		return userIds(template.<UserInfo>query(UserInfo.ENTITY_NAME,
				"upper(UserName) like upper(:pattern)", params("pattern", pattern)));
	}

	/**
	 * @return users having every given property with the given value, or with a value containing
	 * it (case ignored) when fuzzy.
	 */
	public Set<String> getUsersByProperties(Map<String, String> propertyValues,
			boolean fuzzy) {
		// Null means no property has been matched yet. Each property's matching users are
		// intersected into this set. For example {dept=Sales, city=Rome} first gives {A, B}, then
		// {B, C}, and the result is {B}.
		Set<String> users = null;
		for (Map.Entry<String, String> entry : propertyValues.entrySet()) {
			// Fuzzy wraps the value in % signs, so any % or _ inside the value also acts as a
			// wildcard.
			List<UserProperty> rows = fuzzy
					? template.<UserProperty>query(UserProperty.ENTITY_NAME,
							"Name = :name and upper(Value) like upper(:value)",
							params("name", entry.getKey(), "value", "%" + entry.getValue() + "%"))
					: template.<UserProperty>query(UserProperty.ENTITY_NAME,
							"Name = :name and Value = :value",
							params("name", entry.getKey(), "value", entry.getValue()));
			Set<String> matched = new HashSet<String>();
			for (UserProperty row : rows) {
				matched.add(row.getUserId());
			}
			if (users == null) {
				users = matched;
			} else {
				users.retainAll(matched);
			}
		}
		// An empty map applies no condition and so returns all users.
		return users == null ? getAllUsers() : users;
	}

	public Set<String> getUsersByRole(String role) {
		Set<String> users = new HashSet<String>();
		for (IMetaObjectImpl row : template.<IMetaObjectImpl>query(USERROLE,
				"RoleName = :role", params("role", role))) {
			users.add((String) row.get("UserId"));
		}
		return users;
	}

	public Map<String, String> getUserSecurityQuestions(String user)
			throws NoSuchUserException {
		loadUser(user);
		Map<String, String> questions = new HashMap<String, String>();
		for (IMetaObjectImpl row : rowsOf(USERSECURITY, user)) {
			// Answers come back as stored, so a caller can compare them directly with what the
			// user entered.
			questions.put((String) row.get("Question"), (String) row.get("Answer"));
		}
		return questions;
	}

	public boolean isUserInRole(String user, String role)
			throws NoSuchUserException {
		// Through getUserRoles this also raises NoSuchUserException for an unknown id.
		return getUserRoles(user).contains(role);
	}

	public Set<String> getUserRoles(String user) throws NoSuchUserException {
		loadUser(user);
		Set<String> roles = new HashSet<String>();
		for (IMetaObjectImpl row : rowsOf(USERROLE, user)) {
			roles.add((String) row.get("RoleName"));
		}
		return roles;
	}

	/**
	 * @param draftAccount true creates the user locked.
	 */
	public synchronized String createUser(String userName, String password,
			boolean draftAccount, Map<String, String> propertyValues,
			Map<String, String> securityAnswers, Set<String> roles)
			throws UserNameConflictException {
		// The name check ignores case. Being synchronized stops two calls on this instance from
		// both passing the check before either saves.
		checkNameFree(userName, null);
		// The id is a random UUID as 32 upper-case hex characters without hyphens.
		String user = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		UserInfo userInfo = new UserInfoImpl();
		userInfo.setUserId(user);
		userInfo.setUserName(userName);
		userInfo.setPassword(digest(password));
		userInfo.setLockFlag(draftAccount);
		// The USERINFO row is saved before its dependent rows, which all carry this id.
		userInfo.save();
		if (propertyValues != null) {
			saveProperties(user, propertyValues);
		}
		if (securityAnswers != null) {
			saveSecurityQuestions(user, securityAnswers);
		}
		if (roles != null) {
			saveRoles(user, roles);
		}
		return user;
	}

	public void deleteUser(String user) throws NoSuchUserException {
		// loadUser fails first for an unknown id. Then rows in all four dependent entities are
		// deleted, properties through their typed class and the rest by name.
		loadUser(user).delete();
		for (UserProperty row : template.<UserProperty>query(UserProperty.ENTITY_NAME,
				"UserId = :userId", params("userId", user))) {
			row.delete();
		}
		for (String entity : new String[] { USERROLE, USERSECURITY, USERSIGNIN }) {
			for (IMetaObjectImpl row : rowsOf(entity, user)) {
				row.delete();
			}
		}
	}

	public synchronized void setUserName(String user, String userName)
			throws NoSuchUserException, UserNameConflictException {
		// A missing user is reported before any name conflict. Passing the user's own id lets a
		// rename that changes only the letter case go through.
		UserInfo userInfo = loadUser(user);
		checkNameFree(userName, user);
		userInfo.setUserName(userName);
		userInfo.save();
	}

	public void setUserPassword(String user, String password)
			throws NoSuchUserException {
		UserInfo userInfo = loadUser(user);
		userInfo.setPassword(digest(password));
		userInfo.save();
	}

	/**
	 * Replaces all security questions (question -> answer) of the user.
	 */
	public void setUserSecurityQuestions(String user,
			Map<String, String> securityQuestions) throws NoSuchUserException {
		loadUser(user);
		// Every old question is deleted before the new ones are inserted, so an empty map leaves
		// the user with none.
		for (IMetaObjectImpl row : rowsOf(USERSECURITY, user)) {
			row.delete();
		}
		saveSecurityQuestions(user, securityQuestions);
	}

	/**
	 * Sets the given properties; a null value removes the property.
	 */
	public void setUserProperties(String user,
			Map<String, String> propertyValues) throws NoSuchUserException {
		loadUser(user);
		saveProperties(user, propertyValues);
	}

	public void addRoles(String user, Set<String> roles)
			throws NoSuchUserException {
		// Works on a copy so the caller's set is not changed. Only roles the user lacks are
		// inserted, so a role never gets two rows, and getUserRoles also checks that the user
		// exists.
		Set<String> newRoles = new HashSet<String>(roles);
		newRoles.removeAll(getUserRoles(user));
		saveRoles(user, newRoles);
	}

	public void removeRoles(String user, Set<String> roles)
			throws NoSuchUserException {
		loadUser(user);
		for (IMetaObjectImpl row : rowsOf(USERROLE, user)) {
			if (roles.contains(row.get("RoleName"))) {
				row.delete();
			}
		}
	}

	public void lockUser(String user) throws NoSuchUserException {
		UserInfo userInfo = loadUser(user);
		userInfo.setLockFlag(Boolean.TRUE);
		userInfo.save();
	}

	public void unlockUser(String user) throws NoSuchUserException {
		UserInfo userInfo = loadUser(user);
		userInfo.setLockFlag(Boolean.FALSE);
		userInfo.save();
	}

	public String getUserBySession(String sessionId) {
		// Rows are scanned in query order. An expired row, or one with no ExpireTime, is deleted,
		// and the first live row's user is returned.
		for (IMetaObjectImpl row : signIns(sessionId)) {
			Date expireTime = (Date) row.get("ExpireTime");
			if (expireTime != null && expireTime.after(new Date())) {
				return (String) row.get("UserId");
			}
			row.delete();
		}
		return null;
	}

	/**
	 * @param keepSignedInPeriod hours.
	 */
	public void keepUserSignedIn(String sessionId, String user,
			int keepSignedInPeriod) throws NoSuchUserException {
		loadUser(user);
		IMetaObjectImpl row = template.createNewMetaObject(USERSIGNIN);
		row.put("SessionId", sessionId);
		row.put("UserId", user);
		// Hours become milliseconds, so 24 gives 86,400,000. The long constant keeps the product
		// from overflowing int: 1000 hours is already 3.6 billion ms.
		row.put("ExpireTime", new Date(System.currentTimeMillis() + keepSignedInPeriod * 3600000L));
		row.save();
	}

	public void userSignedOut(String sessionId) {
		for (IMetaObjectImpl row : signIns(sessionId)) {
			row.delete();
		}
	}

	/**
	 * Moves a kept sign-in to a new session id and leaves its ExpireTime unchanged. The result
	 * tells whether there was any row to move.
	 */
	public boolean changeSession(String fromSessionId, String toSessionId) {
		List<IMetaObjectImpl> rows = signIns(fromSessionId);
		for (IMetaObjectImpl row : rows) {
			row.put("SessionId", toSessionId);
			row.save();
		}
		return !rows.isEmpty();
	}

	public String checkUserSignIn(String userName, String password)
			throws NoSuchUserException, LockedUserException,
			AuthenticationFailedException {
		// An unknown name gives a null id, which findUser turns into null, so loadUser throws
		// NoSuchUserException. The lock is checked before the password, so a locked user gets
		// LockedUserException even with a wrong password.
		String user = getUserByName(userName);
		UserInfo userInfo = loadUser(user);
		if (Boolean.TRUE.equals(userInfo.getLockFlag())) {
			throw new LockedUserException();
		}
		if (!digest(password).equals(userInfo.getPassword())) {
			throw new AuthenticationFailedException();
		}
		return user;
	}

	private UserInfo findUser(String user) {
		if (user == null) {
			return null;
		}
		List<UserInfo> users = template.query(UserInfo.ENTITY_NAME, "UserId = :userId",
				params("userId", user));
		// Takes the first row if the query returns more than one.
		return users.isEmpty() ? null : users.get(0);
	}

	private UserInfo loadUser(String user) throws NoSuchUserException {
		UserInfo userInfo = findUser(user);
		if (userInfo == null) {
			throw new NoSuchUserException(user);
		}
		return userInfo;
	}

	/**
	 * @param user the user being renamed, null for a new one.
	 */
	private void checkNameFree(String userName, String user)
			throws UserNameConflictException {
		for (UserInfo other : template.<UserInfo>query(UserInfo.ENTITY_NAME,
				"upper(UserName) = upper(:userName)", params("userName", userName))) {
			// For a new user (null id) any row with the name conflicts. For a rename, only rows of
			// other users conflict.
			if (!other.getUserId().equals(user)) {
				throw new UserNameConflictException(userName);
			}
		}
	}

	/**
	 * Loads all of the user's properties once, keyed by name. Each entry then updates an existing
	 * row, inserts a new one, or deletes one when its value is null.
	 */
	private void saveProperties(String user, Map<String, String> propertyValues) {
		Map<String, UserProperty> existing = new HashMap<String, UserProperty>();
		for (UserProperty row : template.<UserProperty>query(UserProperty.ENTITY_NAME,
				"UserId = :userId", params("userId", user))) {
			existing.put(row.getName(), row);
		}
		for (Map.Entry<String, String> entry : propertyValues.entrySet()) {
			UserProperty row = existing.get(entry.getKey());
			if (entry.getValue() == null) {
				if (row != null) {
					row.delete();
				}
				// A null value for a property the user does not have changes nothing.
				continue;
			}
			if (row == null) {
				row = new UserPropertyImpl();
				row.setUserId(user);
				row.setName(entry.getKey());
			}
			row.setValue(entry.getValue());
			row.save();
		}
	}

	private void saveSecurityQuestions(String user, Map<String, String> securityQuestions) {
		for (Map.Entry<String, String> entry : securityQuestions.entrySet()) {
			// Rows are only inserted; callers that replace the questions delete the old rows
			// first.
			IMetaObjectImpl row = template.createNewMetaObject(USERSECURITY);
			row.put("UserId", user);
			row.put("Question", entry.getKey());
			row.put("Answer", entry.getValue());
			row.save();
		}
	}

	private void saveRoles(String user, Set<String> roles) {
		for (String role : roles) {
			IMetaObjectImpl row = template.createNewMetaObject(USERROLE);
			row.put("UserId", user);
			row.put("RoleName", role);
			row.save();
		}
	}

	private List<IMetaObjectImpl> rowsOf(String entity, String user) {
		return template.query(entity, "UserId = :userId", params("userId", user));
	}

	private List<IMetaObjectImpl> signIns(String sessionId) {
		return template.query(USERSIGNIN, "SessionId = :sessionId", params("sessionId", sessionId));
	}

	private static Set<String> userIds(List<UserInfo> users) {
		Set<String> ids = new HashSet<String>();
		for (UserInfo user : users) {
			ids.add(user.getUserId());
		}
		return ids;
	}

	/**
	 * Arguments alternate name and value, as in params("userId", id).
	 */
	private static Map<String, Object> params(Object... nameValues) {
		Map<String, Object> params = new HashMap<String, Object>();
		for (int i = 0; i < nameValues.length; i += 2) {
			params.put((String) nameValues[i], nameValues[i + 1]);
		}
		return params;
	}

	/**
	 * A null password gives a null digest. Otherwise the UTF-8 bytes are hashed, and each byte
	 * becomes two hex digits, giving 64 characters.
	 */
	private static String digest(String password) {
		if (password == null) {
			return null;
		}
		try {
			byte[] bytes = MessageDigest.getInstance("SHA-256").digest(
					password.getBytes(Charset.forName("UTF-8")));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// The mask is needed because bytes are signed. For 0xAB (-85), b >> 4 is -6, and &
				// 0xF makes it 10, giving 'a'; then b & 0xF is 11, giving 'b'.
				sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException nsae) {
			// Every Java platform must provide SHA-256, so this is not expected to happen.
			throw new IllegalStateException(nsae);
		}
	}
}
