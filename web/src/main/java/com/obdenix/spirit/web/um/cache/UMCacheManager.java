/*
 * Hands out one UMCache per user ID, created on first request. The keys it reports come from the
 * local user list, not from the caches created so far.
 */
package com.obdenix.spirit.web.um.cache;

import com.obdenix.spirit.web.um.UserInfoAPI;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 人员缓存管理
 */

public class UMCacheManager implements CacheManager<String, UMCache> {

	// 每个用户一个缓存，同一用户的数据和锁共用
	private final ConcurrentMap<String, UMCache> caches = new ConcurrentHashMap<String, UMCache>();

	@Override
	public UMCache getCache(String key) {
		// If threads race, putIfAbsent keeps the first instance and get returns it, so every
		// caller of a key shares one cache and lock.
		caches.putIfAbsent(key, new UMCache());
		return caches.get(key);
	}

	@Override
	public Set<String> getKeys() {
		// The user list is queried again on every call, so each precache pass gets a fresh key
		// set.
		UserInfoAPI userInfoAPI = new UserInfoAPI();
		return userInfoAPI.getAllUserInLocal();
	}
}
