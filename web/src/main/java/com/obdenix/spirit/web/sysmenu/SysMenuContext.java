/*
 * Singleton that registers a SysMenuMetaDBPlugin with the metadb cache on the first getInstance
 * and answers menu lookups from that plugin's maps. The maps are fetched from the plugin at every
 * call, so lookups after a reload see the new data. getMenuItem and getParent read from the
 * database instead of the cache.
 */
package com.obdenix.spirit.web.sysmenu;

import com.obdenix.base.metadb.MetaDBContextFactory;
import com.obdenix.base.metadb.MetaDBTemplate;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SysMenuContext {
	private static SysMenuContext instance;
	private SysMenuMetaDBPlugin plugin;
	
	private SysMenuContext() {
		init();
	}
	
	public static synchronized SysMenuContext getInstance() {
		if(instance == null) {
			instance = new SysMenuContext();
		}
		return instance;
	}
	
	private void init() {
		this.plugin = new SysMenuMetaDBPlugin();
		MetaDBContextFactory.getInstance().getCacheContext().registCachePlugin(this.plugin);
	}
	
	SysMenuMetaDBPlugin getPlugin() {
		return plugin;
	}
	
	public List<ISysMenu> getTopMenus(String systemCode) {
		// The code is upper-cased to match the plugin's keys, so "erp" and "ERP" hit the same
		// list; an unknown code gives an empty immutable list.
		List<ISysMenu> result = plugin.getMenuMap().get(systemCode.toUpperCase());
		if(result == null) {
			result = Collections.emptyList();
		}
		return result;
	}
	
	public ISysMenu getMenuItem(int menuId) {
		MetaDBTemplate template = new MetaDBTemplate();
		return (ISysMenu) template.get(ISysMenu.ENTITY_NAME, menuId);
	}
	
	public List<ISysMenu> getChildren(Integer parent) {
		// Returns null for a menu with no children; callers treat null as no children.
		return plugin.getChildMenuMap().get(parent);
	}

	public Map<String, ISysMenu> getOtherMenus(int parent) {
		Map<String, ISysMenu> result = new HashMap<String, ISysMenu>();
		for(Map.Entry<String, ISysMenu> entry:plugin.getOtherMenuMap().entrySet()) {
			// Integer.equals keeps menus with a null parent id out instead of throwing.
			if(Integer.valueOf(parent).equals(entry.getValue().getParentId())) {
				result.put(entry.getKey(), entry.getValue());
			}
		}
		return result;
	}

	public ISysMenu getParent(Integer menuId) {
		// A menu that is not stored (one built from a config file) or has no parent id has no parent.
		ISysMenu menu = menuId == null ? null : this.getMenuItem(menuId);
		if(menu == null || menu.getParentId() == null) {
			return null;
		}
		return this.getMenuItem(menu.getParentId());
	}
}
