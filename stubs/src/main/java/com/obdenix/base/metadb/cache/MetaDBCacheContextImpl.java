// Stand-in for the maker's MetaDB library (com.obdenix.base.metadb): written from this project's callers.
package com.obdenix.base.metadb.cache;

import com.obdenix.base.metadb.IEntity;
import com.obdenix.base.metadb.cache.plugin.IMetaDBCachePlugin;
import com.obdenix.base.metadb.cache.plugin.IMetaDBCachePluginEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * The cache context of MetaDBContextFactory. A listener that fails after a commit is logged; the
 * commit stands and the other listeners still run.
 */
public class MetaDBCacheContextImpl implements IMetaDBCacheContext {
	private static final Logger LOGGER = Logger.getLogger(MetaDBCacheContextImpl.class);
	private final List<IMetaDBCachePlugin> plugins = new CopyOnWriteArrayList<IMetaDBCachePlugin>();

	public void registCachePlugin(IMetaDBCachePlugin plugin) {
		plugin.setCacheContext(this);
		plugin.initData();
		plugins.add(plugin);
	}

	public void notifyReload() {
		for (IMetaDBCachePlugin plugin : plugins) {
			plugin.reloadAll();
		}
	}

	public void notifyReload(String[] entityNames) {
		for (IMetaDBCachePlugin plugin : plugins) {
			for (String entityName : entityNames) {
				if (caches(plugin, entityName)) {
					plugin.reloadAll();
					break;
				}
			}
		}
	}

	private static boolean caches(IMetaDBCachePlugin plugin, String entityName) {
		String[] names = plugin.getCachedEntityNames();
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].equalsIgnoreCase(entityName)) {
				return true;
			}
		}
		return false;
	}

	/** Called by the factory after a commit: each plugin's listener gets the rows of its entities. */
	public void afterTransactionCommit(IEntity[] entities, int[] ids, ObjectOperateType[] operateTypes) {
		for (IMetaDBCachePlugin plugin : plugins) {
			IMetaDBCachePluginEventListener listener = plugin.getEventListener();
			List<Integer> rows = new ArrayList<Integer>();
			for (int i = 0; listener != null && i < entities.length; i++) {
				if (caches(plugin, entities[i].getEntityName())) {
					rows.add(i);
				}
			}
			if (rows.isEmpty()) {
				continue;
			}
			IEntity[] e = new IEntity[rows.size()];
			int[] id = new int[rows.size()];
			ObjectOperateType[] op = new ObjectOperateType[rows.size()];
			for (int j = 0; j < e.length; j++) {
				e[j] = entities[rows.get(j)];
				id[j] = ids[rows.get(j)];
				op[j] = operateTypes[rows.get(j)];
			}
			try {
				listener.afterTransactionCommit(e, id, op);
			} catch (RuntimeException ex) {
				LOGGER.error("cache plugin " + plugin + " failed after commit", ex);
			}
		}
	}
}
