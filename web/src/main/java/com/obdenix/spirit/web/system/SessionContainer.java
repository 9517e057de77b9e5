/*
 * Holds the logged-in user's info, user configuration and property map for one HTTP session,
 * stored as the "sc" attribute. getInstance creates and stores an empty container the first time a
 * session asks for it, so callers get a container even before anyone has logged in. Setting the
 * user info also reloads the user's property map from the UM client.
 */
package com.obdenix.spirit.web.system;

import com.obdenix.spirit.um.NoSuchUserException;
import com.obdenix.spirit.um.client.UMFactory;
import com.obdenix.spirit.web.um.IUserInfo;
import com.obdenix.spirit.web.userconfig.IUserConfig;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SessionContainer implements ISessionContainer {
	private IUserInfo userInfo;
	private Map userProperty;
	private IUserConfig userConfig;
	
	public IUserInfo getUserInfo() {
		return userInfo;
	}
	public void setUserInfo(IUserInfo userInfo) {
		this.userInfo = userInfo;
		//load the user's properties
		try {
			// Replaces any earlier properties with the new user's. A null userInfo throws
			// NullPointerException here, after the field has already been set.
			userProperty=UMFactory.getUMClient().getUserProperties(userInfo.getUserid());
		} catch (NoSuchUserException e) {
			// An unknown user leaves the container with user info but no properties, rather than
			// failing the login.
			userProperty=null;
			e.printStackTrace();
		}
	}
	
	public IUserConfig getUserConfig() {
		return userConfig;
	}
	public void setUserConfig(IUserConfig userConfig) {
		this.userConfig = userConfig;
	}
	/**
	 * request.getSession() creates an HTTP session when none exists, so this never returns null
	 * for a live request.
	 */
	public static ISessionContainer getInstance(HttpServletRequest request) {
		return getInstance(request.getSession());
	}
	public static ISessionContainer getInstance(HttpSession session) {
		ISessionContainer sc=(ISessionContainer) session.getAttribute(SESSION_CONTAINER_KEY);
		if(sc==null){
			session.setAttribute(SESSION_CONTAINER_KEY, new SessionContainer());
			// Read back from the session so the caller gets whatever object the session actually
			// holds.
			sc=(ISessionContainer) session.getAttribute(SESSION_CONTAINER_KEY);
		}
		return sc;
	}
	public Map getUserProperty() {
		return userProperty;
	}
	public void setUserProperty(Map userProperty) {
		this.userProperty = userProperty;
	}
}
