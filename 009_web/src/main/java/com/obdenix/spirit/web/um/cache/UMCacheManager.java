package com.obdenix.spirit.web.um.cache;

import com.obdenix.spirit.web.um.UserInfoAPI;

import java.util.Set;

/**
 * 人员缓存管理
 */

public class UMCacheManager implements CacheManager<String, UMCache> {

	@Override
	public UMCache getCache(String key) {
		// Returns a new UMCache on every call, so two calls with the same key share no data and no
		// lock.
		return new UMCache();
	}

	@Override
	public Set<String> getKeys() {
		UserInfoAPI userInfoAPI = new UserInfoAPI();
		Set<String> set = userInfoAPI.getAllUserInLocal();
		return set;
	}
}
