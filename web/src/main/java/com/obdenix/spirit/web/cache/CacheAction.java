package com.obdenix.spirit.web.cache;

import com.obdenix.base.metadb.MetaDBContextFactory;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Both actions return true after a successful reload. An exception from the reload is printed and
 * thrown on, so its message reaches the page.
 */
public class CacheAction {
	public Boolean refreshCache(Map<String, String> map,HttpServletRequest request){
		try {
			String entityName = map.get("entity");
			MetaDBContextFactory.getInstance().getCacheContext().notifyReload(new String[]{entityName});
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage(), e);
		}
		return true;
	}
	/**
	 * Reloads every cached entity rather than one by name.
	 */
	public Boolean refreshAllCache(Map<String, String> map,HttpServletRequest request){
		try {
			MetaDBContextFactory.getInstance().getCacheContext().notifyReload();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage(), e);
		}
		return true;
	}
}
