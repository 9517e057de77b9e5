/*
 * Contract for the per-HTTP-session holder of the logged-in user's info, user configuration and
 * property map, as read by both authorization interceptors.
 */
package com.obdenix.spirit.web.system;

import com.obdenix.spirit.web.um.IUserInfo;
import com.obdenix.spirit.web.userconfig.IUserConfig;

import java.util.Map;

public interface ISessionContainer {
/**
 * Session attribute name under which SessionContainer.getInstance stores and finds the container.
 */
public static final String SESSION_CONTAINER_KEY="sc";
	
	public IUserInfo getUserInfo();
	public void setUserInfo(IUserInfo userInfo);
	public IUserConfig getUserConfig();
	public void setUserConfig(IUserConfig userConfig);
	public Map getUserProperty();
	public void setUserProperty(Map userProperty);
}
