package com.obdenix.spirit.web.um.cache;

import com.obdenix.spirit.um.client.UMClient;
import com.obdenix.spirit.um.client.UMFactory;

import java.io.IOException;
import java.util.Map;

/**
 * 人员缓存Loader
 */

public class UMLoader implements Loader<String, UMCacheHelper> {

	@Override
	public UMCacheHelper load(String key) throws DataNotFoundException,
			IOException {
		UMCacheHelper helper = new UMCacheHelper();
		try {
			UMClient client = UMFactory.getUMClient();
			boolean userExist = client.hasUser(key);
			if (userExist) {
				String userName = client.getUserName(key);
				boolean lock = client.isUserLocked(key);
				Map<String, String> propertyMap = client.getUserProperties(key);
				helper.setUserID(key);
				helper.setUserName(userName);
				helper.setLock(lock);
				helper.setPropertyMap(propertyMap);
			} else {
				// Only the ID is set. The null user name makes UMCache.save delete this user's
				// records.
				helper.setUserID(key);
			}
		} catch (Exception e) {
			// A client failure is not a missing user: it is thrown, so that the save does not
			// delete the user's records.
			throw new IOException(e);
		}
		return helper;
	}

	@Override
	public void shutdown() {

	}
}
