/*
 * Receives a service request naming an operation in "method" and carrying its arguments as a JSON
 * text in "params", and answers it by calling one shared UserManager. handle compares the method
 * name, ignoring case, against a fixed chain of names and stops at the first match. For the
 * matched name it parses params, reads the named keys and calls the manager method of the same
 * name. It wraps the result through singleRecord, multipleRecords or none, and turns parse errors
 * and manager exceptions into fail responses through exception. A name that matches nothing falls
 * through to a fail response carrying "no such method".
 */
package com.obdenix.spirit.um.server;

import com.obdenix.base.common.BaseException;
import com.obdenix.ds.core.service.IServiceCoreRequest;
import com.obdenix.ds.core.service.IServiceHandler;
import com.obdenix.ds.core.service.IServiceResponse;
import com.obdenix.ds.core.service.SimpleServiceResponse;
import com.obdenix.spirit.um.UserManager;
import com.obdenix.spirit.um.server.monitor.MemoryMonitor;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UMServiceHandler implements IServiceHandler {
	/**
	 * Created once in the static initializer when the class is first loaded, so every handler
	 * instance shares the same monitor object.
	 */
	private static final MemoryMonitor monitor;
	
	static {
		monitor = new MemoryMonitor();
	}
	
	/**
	 * Every branch of handle delegates to this single instance, so state kept by the manager
	 * (sessions, users, roles) persists across all requests served by this handler object.
	 */
	private UserManager userManager;
	
	public UMServiceHandler() {
		// Each handler constructs its own UserManagerImpl; two handler instances therefore do not
		// share this field, only the static monitor.
		this.userManager = new UserManagerImpl();
	}
	
    public void setLogger(Logger logger) {
    }
    
    public void setParams(Properties properties) {
    	return;
    }
    
	/**
	 * Both request values are read once up front; a null method matches no branch because
	 * equalsIgnoreCase(null) is false, so it reaches the final "no such method" failure. Matching
	 * ignores case, so "OPENSESSION" and "opensession" both reach the first branch. Failures
	 * inside a branch are returned as responses instead of being thrown.
	 */
	public IServiceResponse handle(IServiceCoreRequest request) throws BaseException {
		String method = request.getString("method");
		String params = request.getString("params");
		
		//<UM_openSession>
		if ("openSession".equalsIgnoreCase(method)) {
			// A missing params string yields a fail response built from a fresh
			// NullPointerException before any JSON parsing or manager call happens; every branch
			// that takes arguments repeats this check.
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					// Malformed JSON, or a required key that is absent, raises JSONException,
					// which the outer catch turns into an IllegalArgumentException with no
					// message, so the caller cannot tell which key was wrong.
					JSONObject jo = new JSONObject(params);
					String userName = jo.getString("userName");
					String password = jo.getString("password");
					boolean beginAccess = jo.getBoolean("beginAccess");
					// keepSignedInPeriod is passed to the manager exactly as parsed; no range
					// check is made here, so zero or negative values are left for the manager to
					// judge.
					int keepSignedInPeriod = jo.getInt("keepSignedInPeriod");
					// The inner try is separate so that a failure inside the manager is reported
					// with its own class name and stack trace, while only JSON problems are
					// reduced to IllegalArgumentException.
					try {
						String sessionId = userManager.openSession(userName, password, beginAccess, keepSignedInPeriod);
						// The session id string becomes the only element of the "return" array,
						// for example "s1" is sent as ["s1"].
						return singleRecord(sessionId);
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}	
			}
		}
		//</UM_openSession>
		
		//<UM_getNewSession>
		if ("getNewSession".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String oldSessionId = jo.getString("oldSessionId");
					boolean beginAccess = jo.getBoolean("beginAccess");
					try {
						// The old session id and beginAccess are both required keys; the new id
						// returned by the manager is sent back the same way as in openSession.
						String newSessionId = userManager.getNewSession(oldSessionId, beginAccess);
						return singleRecord(newSessionId);
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_getNewSession>
		
		//<UM_isSessionValid>
		if ("isSessionValid".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String sessionId = jo.getString("sessionId");
					try {
						// A boolean result is wrapped like any other single value, so a valid
						// session is answered with "return" set to [true].
						boolean result = userManager.isSessionValid(sessionId);
						return singleRecord(result);
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_isSessionValid>
		
		//<UM_getUser>
		if ("getUser".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String sessionId = jo.getString("sessionId");
					try {
						String userId = userManager.getUser(sessionId);
						return singleRecord(userId);
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_getUser>
		
		//<UM_invalidateSession>
		if ("invalidateSession".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String sessionId = jo.getString("sessionId");
					try {
						// Operations with no return value answer through none(), so success is
						// signalled only by the "OK" response with no "return" parameter.
						userManager.invalidateSession(sessionId);
						return none();
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_invalidateSession>
		
		//<UM_beginSessionAccess>
		if ("beginSessionAccess".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String sessionId = jo.getString("sessionId");
					try {
						userManager.beginSessionAccess(sessionId);
						return none();
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_beginSessionAccess>
		
		//<UM_endSessionAccess>
		if ("endSessionAccess".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String sessionId = jo.getString("sessionId");
					try {
						userManager.endSessionAccess(sessionId);
						return none();
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_endSessionAccess>
		
		//<UM_getSessionCreationTime>
		if ("getSessionCreationTime".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String sessionId = jo.getString("sessionId");
					try {
						// A long time value is wrapped as a JSON number, for example 12345 becomes
						// [12345]; the unit is whatever the manager returns.
						long result = userManager.getSessionCreationTime(sessionId);
						return singleRecord(result);
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_getSessionCreationTime>
		
		//<UM_getSessionLastAccessedTime>
		if ("getSessionLastAccessedTime".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String sessionId = jo.getString("sessionId");
					try {
						long result = userManager.getSessionLastAccessedTime(sessionId);
						return singleRecord(result);
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_getSessionLastAccessedTime>
		
		//<UM_getSessionThisAccessedTime>
		if ("getSessionThisAccessedTime".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String sessionId = jo.getString("sessionId");
					try {
						long result = userManager.getSessionThisAccessedTime(sessionId);
						return singleRecord(result);
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_getSessionThisAccessedTime>
		
		//<UM_getSessionMaxInactiveInterval>
		if ("getSessionMaxInactiveInterval".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String sessionId = jo.getString("sessionId");
					try {
						// The interval is an int from the manager and travels as the single
						// element of the return array, for example [30].
						int interval = userManager.getSessionMaxInactiveInterval(sessionId);
						return singleRecord(interval);
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_getSessionMaxInactiveInterval>
		
		//<UM_setSessionMaxInactiveInterval>
		if ("setSessionMaxInactiveInterval".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String sessionId = jo.getString("sessionId");
					// Both sessionId and interval are required here; if interval is missing, the
					// manager is not called at all.
					int interval = jo.getInt("interval");
					try {
						userManager.setSessionMaxInactiveInterval(sessionId, interval);
						return none();
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_setSessionMaxInactiveInterval>
		
		//<UM_getOnlineUsers>
		if ("getOnlineUsers".equalsIgnoreCase(method)) {
			// This branch takes no arguments, so params is neither checked nor parsed, and the
			// call proceeds even when params is null.
			try {
				Collection<?> userIds = userManager.getOnlineUsers();
				// multipleRecords turns the collection into a JSON array, for example ids u1 and
				// u2 become ["u1","u2"], and an empty collection becomes [].
				return multipleRecords(userIds);
			} catch (Exception e) {
				return exception(e);
			}
		}
		//</UM_getOnlineUsers>
		
		//<UM_isUserOnline>
		if ("isUserOnline".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String userId = jo.getString("userId");
					try {
						boolean result = userManager.isUserOnline(userId);
						return singleRecord(result);
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_isUserOnline>
		
		//<UM_hasUser>
		if ("hasUser".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String userId = jo.getString("userId");
					try {
						boolean result = userManager.hasUser(userId);
						return singleRecord(result);
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_hasUser>
		
		//<UM_getUserName>
		if ("getUserName".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String userId = jo.getString("userId");
					try {
						String userName = userManager.getUserName(userId);
						return singleRecord(userName);
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_getUserName>
		
		//<UM_getUserProperty>
		if ("getUserProperty".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String userId = jo.getString("userId");
					// Both keys are required; whatever string the manager returns for the
					// property, null included, is what singleRecord wraps.
					String propertyName = jo.getString("propertyName");
					try {
						String propertyValue = userManager.getUserProperty(userId, propertyName);
						return singleRecord(propertyValue);
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_getUserProperty>
		
		//<UM_getUserPropertyNames>
		if ("getUserPropertyNames".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String userId = jo.getString("userId");
					try {
						Collection<?> propertyNames = userManager.getUserPropertyNames(userId);
						return multipleRecords(propertyNames);
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_getUserPropertyNames>
		
		//<UM_getUserProperties>
		if ("getUserProperties".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String userId = jo.getString("userId");
					// propertyNames is optional: an absent key or a JSON null leaves the set null,
					// which differs from an empty array, since that produces an empty set.
					// Repeated names collapse into one entry in the HashSet.
					JSONArray propertyNamesJA = jo.isNull("propertyNames") ? null : jo.getJSONArray("propertyNames");
					Set<String> propertyNames = null;
					if (propertyNamesJA != null) {
						propertyNames = new HashSet<String>();
						for (int i = 0; i < propertyNamesJA.length(); i++) {
							propertyNames.add(propertyNamesJA.getString(i));
						}
					}
					try {
						Map<String, String> properties = userManager.getUserProperties(userId, propertyNames);
						// The map returned by the manager is placed as the single element of the
						// return array rather than spread into it.
						return singleRecord(properties);
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_getUserProperties>
		
		//<UM_getAllUsers>
		if ("getAllUsers".equalsIgnoreCase(method)) {
			try {
				// Like getOnlineUsers, this branch needs no params and ignores them if present.
				Collection<?> userIds = userManager.getAllUsers();
				return multipleRecords(userIds);
			} catch (Exception e) {
				return exception(e);
			}
		}
		//</UM_getAllUsers>
		
		//<UM_getUserByName>
		if ("getUserByName".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String userName = jo.getString("userName");
					try {
						String userId = userManager.getUserByName(userName);
						return singleRecord(userId);
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_getUserByName>
		
		//<UM_getUsersByNamesLike>
		if ("getUsersByNamesLike".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String userName = jo.getString("userName");
					try {
						Collection<?> userIds = userManager.getUsersByNamesLike(userName);
						return multipleRecords(userIds);
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_getUsersByNamesLike>
		
		//<UM_getUsersByProperty>
		if ("getUsersByProperty".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String propertyName = jo.getString("propertyName");
					String propertyValue = jo.getString("propertyValue");
					// fuzzy is a required boolean here; omitting it fails the whole request with
					// IllegalArgumentException rather than defaulting to false.
					boolean fuzzy = jo.getBoolean("fuzzy");
					try {
						Collection<?> userIds = userManager.getUsersByProperty(propertyName, propertyValue, fuzzy);
						return multipleRecords(userIds);
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_getUsersByProperty>
		
		//<UM_getUsersByProperties>
		if ("getUsersByProperties".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					// The properties object is required and every one of its values is read with
					// getString. Keys are copied into a HashMap, so the order they had in the JSON
					// text is not kept.
					JSONObject propertiesJO = jo.getJSONObject("properties");
					boolean fuzzy = jo.getBoolean("fuzzy");
					Map<String, String> properties = new HashMap<String, String>();
					for (Iterator<?> iterator = propertiesJO.keys(); iterator.hasNext(); ) {
						// The key iterator is untyped, so each key is cast to String before use as
						// a map key.
						String key = (String)iterator.next();
						properties.put(key, propertiesJO.getString(key));
					}
					try {
						Collection<?> userIds = userManager.getUsersByProperties(properties, fuzzy);
						return multipleRecords(userIds);
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_getUsersByProperties>
		
		//<UM_getUsersByRole>
		if ("getUsersByRole".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String role = jo.getString("role");
					try {
						Collection<?> userIds = userManager.getUsersByRole(role);
						return multipleRecords(userIds);
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_getUsersByRole>
		
		//<UM_getUserSecurityQuestions>
		if ("getUserSecurityQuestions".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String userName = jo.getString("userName");
					try {
						// Questions are looked up by user name, not by session or user id, and
						// come back as a JSON array.
						Collection<?> questions = userManager.getUserSecurityQuestions(userName);
						return multipleRecords(questions);
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_getUserSecurityQuestions>
		
		//<UM_isUserInRole>
		if ("isUserInRole".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String userId = jo.getString("userId");
					String role = jo.getString("role");
					try {
						boolean result = userManager.isUserInRole(userId, role);
						return singleRecord(result);
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_isUserInRole>
		
		//<UM_getUserRoles>
		if ("getUserRoles".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String userId = jo.getString("userId");
					try {
						Collection<?> roles = userManager.getUserRoles(userId);
						return multipleRecords(roles);
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_getUserRoles>
		
		//<UM_createUser>
		if ("createUser".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					// In createUser only userName and password are required; sessionId becomes
					// null when absent or JSON null, and lock defaults to false in the same cases.
					String sessionId = jo.isNull("sessionId") ? null : jo.getString("sessionId");
					String userName = jo.getString("userName");
					String password = jo.getString("password");
					boolean lock = jo.isNull("lock") ? false : jo.getBoolean("lock");
					
					// properties is optional; when absent the manager receives null, not an empty
					// map.
					JSONObject propertiesJO = jo.isNull("properties") ? null : jo.getJSONObject("properties");
					Map<String, String> properties = null;
					if (propertiesJO != null) {
						properties = new HashMap<String, String>();
						for (Iterator<?> iterator = propertiesJO.keys(); iterator.hasNext(); ) {
							String key = (String)iterator.next();
							// A property whose JSON value is null is dropped entirely here,
							// whereas setUserProperties keeps such keys with a null value; for
							// example {"a":null,"b":"x"} becomes a map holding only b=x.
							if (propertiesJO.isNull(key)) {
								continue;
							}
							properties.put(key, propertiesJO.getString(key));
						}
					}
					
					// securityQuestions is optional as a whole, but once present each of its
					// values must be readable as a string.
					JSONObject securityQuestionsJO = jo.isNull("securityQuestions") ? null : jo.getJSONObject("securityQuestions");
					Map<String, String> securityQuestions = null;
					if (securityQuestionsJO != null) {
						securityQuestions = new HashMap<String, String>();
						for (Iterator<?> iterator = securityQuestionsJO.keys(); iterator.hasNext(); ) {
							String key = (String)iterator.next();
							securityQuestions.put(key, securityQuestionsJO.getString(key));
						}
					}
					
					// roles is optional; duplicate role names in the array collapse into one set
					// entry.
					JSONArray rolesJA = jo.isNull("roles") ? null : jo.getJSONArray("roles");
					Set<String> roles = null;
					if (rolesJA != null) {
						roles = new HashSet<String>();
						for (int i = 0; i < rolesJA.length(); i++) {
							roles.add(rolesJA.getString(i));
						}
					}
					
					try {
						// Each of properties, securityQuestions and roles reaches the manager as
						// null when its key was absent, so the manager sees null rather than an
						// empty collection.
						String userId = userManager.createUser(sessionId, userName, password, lock, properties, securityQuestions, roles);
						return singleRecord(userId);
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_createUser>
		
		//<UM_deleteUser>
		if ("deleteUser".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					// sessionId is required but userId may be absent or JSON null, in which case
					// the manager receives a null userId.
					String sessionId = jo.getString("sessionId");
					String userId = jo.isNull("userId") ? null : jo.getString("userId");
					try {
						userManager.deleteUser(sessionId, userId);
						return none();
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_deleteUser>
		
		//<UM_setUserName>
		if ("setUserName".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String sessionId = jo.getString("sessionId");
					// Same optional-userId rule as deleteUser; userName itself is required.
					String userId = jo.isNull("userId") ? null : jo.getString("userId");
					String userName = jo.getString("userName");
					try {
						userManager.setUserName(sessionId, userId, userName);
						return none();
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_setUserName>
		
		//<UM_setUserPassword>
		if ("setUserPassword".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String sessionId = jo.getString("sessionId");
					// The new password is passed exactly as received; no length or content rule is
					// applied in this handler.
					String userId = jo.isNull("userId") ? null : jo.getString("userId");
					String password = jo.getString("password");
					try {
						userManager.setUserPassword(sessionId, userId, password);
						return none();
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_setUserPassword>
		
		//<UM_resetUserPassword>
		if ("resetUserPassword".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String userName = jo.getString("userName");
					// securityAnswers is a required object and is read before newPassword; a
					// missing value in either place produces the same IllegalArgumentException, so
					// the order of these reads is not visible to the caller.
					JSONObject securityAnswersJO = jo.getJSONObject("securityAnswers");
					Map<String, String> securityAnswers = new HashMap<String, String>();
					for (Iterator<?> iterator = securityAnswersJO.keys(); iterator.hasNext(); ) {
						String key = (String)iterator.next();
						securityAnswers.put(key, securityAnswersJO.getString(key));	
					}
					String newPassword = jo.getString("newPassword");
					try {
						userManager.resetUserPassword(userName, securityAnswers, newPassword);
						return none();
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_resetUserPassword>
		
		//<UM_setUserSecurityQuestions>
		if ("setUserSecurityQuestions".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String sessionId = jo.getString("sessionId");
					// This call carries a sessionId but no userId, so the target user is left for
					// the manager to determine from the session.
					JSONObject securityQuestionsJO = jo.getJSONObject("securityQuestions");
					Map<String, String> securityQuestions = new HashMap<String, String>();
					for (Iterator<?> iterator = securityQuestionsJO.keys(); iterator.hasNext(); ) {
						String key = (String)iterator.next();
						securityQuestions.put(key, securityQuestionsJO.getString(key));
					}
					try {
						userManager.setUserSecurityQuestions(sessionId, securityQuestions);
						return none();
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_setUserSecurityQuestions>
		
		//<UM_setUserProperty>
		if ("setUserProperty".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String sessionId = jo.getString("sessionId");
					String userId = jo.isNull("userId") ? null : jo.getString("userId");
					String propertyName = jo.getString("propertyName");
					// propertyValue may be absent or JSON null and is then passed to the manager
					// as null, while propertyName is required.
					String propertyValue = jo.isNull("propertyValue") ? null : jo.getString("propertyValue");
					try {
						userManager.setUserProperty(sessionId, userId, propertyName, propertyValue);
						return none();
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_setUserProperty>
		
		//<UM_setUserProperties>
		if ("setUserProperties".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String sessionId = jo.getString("sessionId");
					String userId = jo.isNull("userId") ? null : jo.getString("userId");
					JSONObject propertiesJO = jo.getJSONObject("properties");
					Map<String, String> properties = new HashMap<String, String>();
					for (Iterator<?> iterator = propertiesJO.keys(); iterator.hasNext(); ) {
						String key = (String)iterator.next();
						// Null JSON values are kept as entries with a null value, so {"a":null}
						// yields a map containing key a mapped to null, unlike the skipping done
						// in createUser.
						String value = propertiesJO.isNull(key) ? null : propertiesJO.getString(key);
						properties.put(key, value);
					}
					try {
						userManager.setUserProperties(sessionId, userId, properties);
						return none();
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_setUserProperties>
		
		//<UM_grantRole>
		if ("grantRole".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String sessionId = jo.getString("sessionId");
					String userId = jo.getString("userId");
					String role = jo.getString("role");
					try {
						userManager.grantRole(sessionId, userId, role);
						return none();
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_grantRole>
		
		//<UM_grantRoles>
		if ("grantRoles".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String sessionId = jo.getString("sessionId");
					String userId = jo.getString("userId");
					// Unlike createUser, roles is required here; an empty array still produces a
					// call with an empty set.
					JSONArray rolesJA = jo.getJSONArray("roles");
					Set<String> roles = new HashSet<String>();
					for (int i = 0; i < rolesJA.length(); i++) {
						roles.add(rolesJA.getString(i));
					}
					try {
						userManager.grantRoles(sessionId, userId, roles);
						return none();
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_grantRoles>
		
		//<UM_revokeRole>
		if ("revokeRole".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String sessionId = jo.getString("sessionId");
					String userId = jo.getString("userId");
					String role = jo.getString("role");
					try {
						userManager.revokeRole(sessionId, userId, role);
						return none();
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_revokeRole>
		
		//<UM_revokeRoles>
		if ("revokeRoles".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String sessionId = jo.getString("sessionId");
					String userId = jo.getString("userId");
					// Same parsing as grantRoles: a required array, copied into a set, so a role
					// listed twice is revoked once.
					JSONArray rolesJA = jo.getJSONArray("roles");
					Set<String> roles = new HashSet<String>();
					for (int i = 0; i < rolesJA.length(); i++) {
						roles.add(rolesJA.getString(i));
					}
					try {
						userManager.revokeRoles(sessionId, userId, roles);
						return none();
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_revokeRoles>
		
		//<UM_lockUser>
		if ("lockUser".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String sessionId = jo.getString("sessionId");
					String userId = jo.getString("userId");
					try {
						userManager.lockUser(sessionId, userId);
						return none();
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_lockUser>
		
		//<UM_unlockUser>
		if ("unlockUser".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String sessionId = jo.getString("sessionId");
					String userId = jo.getString("userId");
					try {
						userManager.unlockUser(sessionId, userId);
						return none();
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_unlockUser>
		
		//<UM_isUserLocked>
		if ("isUserLocked".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String userId = jo.getString("userId");
					try {
						boolean result = userManager.isUserLocked(userId);
						return singleRecord(result);
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_isUserLocked>
		
		//<UM_invalidateUserSessions>
		if ("invalidateUserSessions".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String sessionId = jo.getString("sessionId");
					String userId = jo.getString("userId");
					try {
						// The int count from the manager is returned as a single element, for
						// example 3 sessions gives [3].
						int count = userManager.invalidateUserSessions(sessionId, userId);
						return singleRecord(count);
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_invalidateUserSessions>
		
		//<UM_switchUser>
		if ("switchUser".equalsIgnoreCase(method)) {
			if (params == null) {
				return exception(new NullPointerException());
			} else {
				try {
					JSONObject jo = new JSONObject(params);
					String sessionId = jo.getString("sessionId");
					String userId = jo.getString("userId");
					// beginAccess is required and is passed alongside the target user; the string
					// returned by the manager is wrapped like a session id.
					boolean beginAccess = jo.getBoolean("beginAccess");
					try {
						String result = userManager.switchUser(sessionId, userId, beginAccess);
						return singleRecord(result);
					} catch (Exception e) {
						return exception(e);
					}
				} catch (JSONException jsone) {
					return exception(new IllegalArgumentException());
				}
			}
		}
		//</UM_switchUser>
		
		return exception(new IllegalArgumentException("no such method"));
	}

	//for exception info
	private String buildExceptionInfo(Exception e) {
		// The result is a JSON object with two keys: "exception" holds the exception's class name
		// and "message" holds the full printed stack trace, not getMessage(). For example an
		// IllegalArgumentException yields
		// {"exception":"java.lang.IllegalArgumentException","message":"java.lang.IllegalArgumentException\n\tat
		// ..."}.
		JSONObject jo = new JSONObject();
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			// Printing through a PrintWriter over a StringWriter captures the trace text in
			// memory, so it can be stored as a JSON string value.
			e.printStackTrace(pw);
			jo.put("exception", e.getClass().getName());
			jo.put("message", sw.toString());
		} catch (JSONException jsone) {
			// The checked JSONException from put is replaced by an Error; because the catch blocks
			// in handle catch only Exception, such an Error would propagate out of handle instead
			// of becoming a fail response.
			throw new UnknownError();
		}
		return jo.toString();
	}
	
	//exception response for an exception
	private IServiceResponse exception(Exception e) {
		// Every failure uses the same code "00000400", so callers tell failures apart only by the
		// class name and trace in the info JSON.
		return SimpleServiceResponse.createFailResponse("00000400", buildExceptionInfo(e));
	}
	
	//none response for no return value
	private IServiceResponse none() {
		// Success with no payload: the response carries "OK" and no "return" parameter.
		return SimpleServiceResponse.createSuccessResponse("OK");
	}
	
	//response for a single object
	private IServiceResponse singleRecord(Object value) {
		// Wrapping even one value in an array gives every single result the same shape, so a
		// boolean, number, string or map is always sent as JSON array text whose first element is
		// the value.
		JSONArray ja = new JSONArray();
		ja.put(value);
		SimpleServiceResponse response = SimpleServiceResponse.createSuccessResponse("OK");
		response.addParam("return", ja.toString());
		return response;
	}
	
	//response for multiple objects
	private IServiceResponse multipleRecords(Collection<?> values) {
		// The collection's elements are copied into a JSON array in the collection's iteration
		// order and sent under "return", the same key singleRecord uses.
		JSONArray ja = new JSONArray(values);
		SimpleServiceResponse response = SimpleServiceResponse.createSuccessResponse("OK");
		response.addParam("return", ja.toString());
		return response;
	}	
}
