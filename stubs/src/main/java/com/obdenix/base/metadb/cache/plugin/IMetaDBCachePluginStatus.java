// Stand-in for the maker's MetaDB library (com.obdenix.base.metadb): written from this project's callers.
package com.obdenix.base.metadb.cache.plugin;

/**
 * State a cache plugin may report; nothing in this project reads it.
 */
public interface IMetaDBCachePluginStatus {
}
