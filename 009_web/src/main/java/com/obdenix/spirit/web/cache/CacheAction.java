package com.obdenix.spirit.web.cache;

import com.obdenix.base.metadb.MetaDBContextFactory;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Both actions always return true. Any exception from the reload is printed and swallowed, so the
 * caller cannot tell a failed reload from a successful one.
 */
public class CacheAction {
	public Boolean refreshCache(Map<String, String> map,HttpServletRequest request){
		try {
			String entityName = map.get("entity");
			MetaDBContextFactory.getInstance().getCacheContext().notifyReload(new String[]{entityName});
		} catch (Exception e) {
			e.printStackTrace();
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
		}
		return true;
	}
}
