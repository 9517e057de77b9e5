// Stand-in for the maker's MetaDB library (com.obdenix.base.metadb): written from this project's callers.
package com.obdenix.base.metadb.cache.plugin;

import com.obdenix.base.metadb.IEntity;
import com.obdenix.base.metadb.cache.ObjectOperateType;

/**
 * Told after each commit that touched an entity its plugin caches: one array slot per changed row.
 */
public interface IMetaDBCachePluginEventListener {
	void afterTransactionCommit(IEntity[] entities, int[] ids, ObjectOperateType[] operateTypes);
}
