// Stand-in for the maker's MetaDB library (com.obdenix.base.metadb): written from this project's callers.
package com.obdenix.base.metadb.cache;

import com.obdenix.base.metadb.cache.plugin.IMetaDBCachePlugin;

/**
 * The registered cache plugins. registCachePlugin fills the plugin at once; notifyReload() reloads
 * every plugin, notifyReload(names) those caching one of the named entities.
 */
public interface IMetaDBCacheContext {
	void registCachePlugin(IMetaDBCachePlugin plugin);

	void notifyReload();

	void notifyReload(String[] entityNames);
}
