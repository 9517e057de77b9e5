// Stand-in for the maker's MetaDB library (com.obdenix.base.metadb): written from this project's callers.
package com.obdenix.base.metadb.cache.plugin;

import com.obdenix.base.metadb.cache.IMetaDBCacheContext;

/**
 * A cache of entity rows kept by its owner; registered with the IMetaDBCacheContext, which fills it
 * (initData), reloads it (reloadAll) and passes commits of the cached entities to its listener.
 */
public interface IMetaDBCachePlugin {
	void initData();

	void saveCacheStatus();

	void reloadAll();

	void setCacheContext(IMetaDBCacheContext cacheContext);

	String[] getCachedEntityNames();

	IMetaDBCachePluginEventListener getEventListener();

	IMetaDBCachePluginStatus getStatus();
}
