/*
 * A mutable holder for one cached user: the ids and name, a lock flag and a map of properties, all
 * set one by one through setters.
 */
package com.obdenix.spirit.web.um.cache;

import java.util.Map;

/**
 * 人员缓存数据：用户ID、用户名（为空表示用户已不存在）、锁定标志、密码、属性
 */
public class UMCacheHelper {
	private String userID;
	private String userName;
	/**
	 * A primitive field, so it reads false until set.
	 */
	private boolean lock;
	private String password;
	/**
	 * Kept by reference, with no copy, and null until setPropertyMap is called.
	 */
	private Map<String, String> propertyMap;

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean getLock() {
		return lock;
	}

	public void setLock(boolean lock) {
		this.lock = lock;
	}

	public String getPassword() {
		return password;
	}

	public Map<String, String> getPropertyMap() {
		return propertyMap;
	}

	public void setPropertyMap(Map<String, String> propertyMap) {
		this.propertyMap = propertyMap;
	}
}
