/*
 * Metadb cache plugin that builds three maps: top-level menus per upper-cased system code, child
 * lists per parent id, and externally defined menus per key. Rows come from SPRT_SYSTEM and
 * SPRT_SYSMENU, and extra menus from remote XML files listed in spirit-webframework.xml. initData
 * runs on reloadAll and after each committed transaction reported to this listener. It fills fresh
 * maps that replace the volatile fields only after the whole load succeeds, and SysMenuContext
 * reads the maps through the getters.
 */
package com.obdenix.spirit.web.sysmenu;

import com.obdenix.base.metadb.IEntity;
import com.obdenix.base.metadb.IMetaDBContext;
import com.obdenix.base.metadb.MetaDBContextFactory;
import com.obdenix.base.metadb.cache.IMetaDBCacheContext;
import com.obdenix.base.metadb.cache.ObjectOperateType;
import com.obdenix.base.metadb.cache.plugin.IMetaDBCachePlugin;
import com.obdenix.base.metadb.cache.plugin.IMetaDBCachePluginEventListener;
import com.obdenix.base.metadb.cache.plugin.IMetaDBCachePluginStatus;
import com.obdenix.base.metadb.query.IMetaDBQuery;
import com.obdenix.spirit.web.system.ISystem;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 
 * 菜单的METADB缓存插件
 * 
 */
public class SysMenuMetaDBPlugin implements IMetaDBCachePlugin, IMetaDBCachePluginEventListener {
	private IEntity entity = MetaDBContextFactory.getInstance().getEntity("SPRT_SYSMENU");
	private static final Logger LOGGER = Logger.getLogger(SysMenuMetaDBPlugin.class);
	/**
	 * Volatile so that a thread reading after a reload sees the new map; the three fields are set
	 * one after another at the end of initData.
	 */
	private volatile Map<String, List<ISysMenu>> menuMap;
	private volatile Map<Integer, List<ISysMenu>> childMenuMap;
	private volatile Map<String, ISysMenu> otherMenuMap;

	/**
	 * 重新装载一级菜单、子菜单及外部配置的菜单
	 */
	public void initData() {
		// The maps are filled here and replace the fields only when the load succeeds, so readers
		// never see a map that is being filled.
		Map<String, List<ISysMenu>> menuMap = new HashMap<String, List<ISysMenu>>();
		Map<Integer, List<ISysMenu>> childMenuMap = new HashMap<Integer, List<ISysMenu>>();
		Map<String, ISysMenu> otherMenuMap = new HashMap<String, ISysMenu>();

		IMetaDBContext context = MetaDBContextFactory.getInstance().createContext();
		try {
			IMetaDBQuery sysQuery = context.createQuery("SPRT_SYSTEM", "1=1");
			List<ISystem> systems = sysQuery.getResult();
			for(ISystem system:systems) {
				String sysCode = system.getSysCode().toUpperCase();
                if(LOGGER.isDebugEnabled())
                    LOGGER.debug("开始装载系统[" + system.getSysName() + "]的一级菜单");
				Map<String, Object> queryParams = new HashMap<String, Object>(1);
				queryParams.put("SysCode", system.getSysCode());
				// ParentId 0 marks a top-level menu. SysCode is compared case-insensitively and
				// the list is stored under the upper-cased code, which SysMenuContext.getTopMenus
				// also upper-cases.
				List<ISysMenu> main = context.query(entity, "upper(SysCode)=upper(:SysCode) and ParentId=0 order by Ord", queryParams);
				menuMap.put(sysCode, main);
                if(LOGGER.isDebugEnabled())
                    LOGGER.debug("装载系统[" + system.getSysName() + "]的一级菜单完毕");
			}
			//装载所有的子菜单
			List<ISysMenu> children = context.query(entity, "ParentId<>0 order by SysCode,Ord", Collections.EMPTY_MAP);
			for(ISysMenu menu:children) {
				int parent = menu.getParentId();
				List<ISysMenu> list = childMenuMap.get(parent);
				if(list == null) {
					list = new ArrayList<ISysMenu>();
				}
				list.add(menu);
				childMenuMap.put(parent, list);
			}
			//此处看是否有spirit-webframework.xml中，如果存在，则通过这里装载进去
			URL url = Thread.currentThread().getContextClassLoader().getResource("spirit-webframework.xml");
			// The config is read only when the resource resolves to an existing file on disk.
			if(url != null && url.getFile() != null && new File(url.getFile()).exists()) {
				SAXReader reader = new SAXReader(false);
				// 不解析外部实体
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				// The same reader, with these features, later parses each remote menu file.
				Document document = reader.read(new File(url.getFile()));
				List<Element> configList = document.selectNodes("/settings/rights/right");
				// tempId is incremented before use, so the first level-1 group of this load gets
				// 10001 and the next 10002, across all files.
				int tempId = 10000;
				if(!configList.isEmpty()) {
					for(Element menuConfig:configList) {
						String fileName = menuConfig.attributeValue("file");
						String fileUrl = menuConfig.attributeValue("url");
						try {
							// With url "a" and file "b.xml" the fetched address is "a/b.xml".
							URLConnection uc = new URL(fileUrl + "/" + fileName).openConnection();
							uc.setConnectTimeout(10000);
							uc.setDoOutput(true);
							// menuId names the existing menu under which the external menus hang.
							// Level 2 adds leaf items, level 1 adds groups with children, and
							// other levels add nothing. A missing attribute throws here and skips
							// only this file.
							Integer menuId = new Integer(menuConfig.attribute("menuId").getText());
							Integer level = new Integer(menuConfig.attribute("level").getText());
							Document menuDocument = reader.read(uc.getInputStream());
							Element root = menuDocument.getRootElement();
							List<Element> menuList = root.selectNodes("menu-rights/menu");
							String rootUrl = null;
							// Menu urls are based on the root url attribute when it is non-blank,
							// else on the config's url attribute.
							if(root.attribute("url") != null && StringUtils.isNotBlank(root.attribute("url").getText())) {
								rootUrl = root.attribute("url").getText();
							} else {
								rootUrl = fileUrl;
							}
							// The root id becomes each built menu's SysCode, so unless it is
							// DEFAULT, RightContext checks these menus by the key kept in their
							// description.
							String sysId = root.attribute("id").getText();
							for(Element menu:menuList) {
								if(level == 2) {
									List<ISysMenu> list = childMenuMap.get(menuId);
									if(list == null) {
										list = new ArrayList<ISysMenu>();
									}
									// Level-2 items get no id of their own; they are reachable
									// only through menuId's child list and otherMenuMap.
									ISysMenu sysMenu = new SysMenuImpl();
									sysMenu.setName(menu.attribute("name").getText());
									String menuUrl = rootUrl + "/" + menu.attribute("url").getText();
									String menuKey = menu.attribute("key").getText();
									sysMenu.setUrl(menuUrl);
									sysMenu.setSysCode(sysId);
									sysMenu.setParentId(menuId);
									sysMenu.setDescription(menuKey);
									list.add(sysMenu);
									// A duplicate key keeps only the last menu in otherMenuMap,
									// though both menus stay in the child list.
									otherMenuMap.put(menuKey, sysMenu);
									// The put matters only for a newly created list; putting an
									// existing list again changes nothing.
									childMenuMap.put(menuId, list);
								} else if(level == 1) {
									tempId++;
									List<ISysMenu> list = childMenuMap.get(menuId);
									if(list == null) {
										list = new ArrayList<ISysMenu>();
									}
									ISysMenu sysMenu = new SysMenuImpl();
									sysMenu.setName(menu.attribute("name").getText());
									String menuKey = menu.attribute("key").getText();
									sysMenu.setParentId(menuId);
									sysMenu.setSysCode(sysId);
									sysMenu.setDescription(menuKey);
									// The temporary id lets the nested menus below be filed under
									// this group in childMenuMap.
									sysMenu.setId(tempId);
									list.add(sysMenu);
									otherMenuMap.put(menuKey, sysMenu);
									List<Element> cMenuList = menu.selectNodes("menu");
									for(Element cMenu:cMenuList) {
										List<ISysMenu> cList = childMenuMap.get(tempId);
										if(cList == null) {
											cList = new ArrayList<ISysMenu>();
										}
										sysMenu = new SysMenuImpl();
										sysMenu.setName(cMenu.attribute("name").getText());
										String menuUrl = rootUrl + "/" + cMenu.attribute("url").getText();
										menuKey = cMenu.attribute("key").getText();
										sysMenu.setUrl(menuUrl);
										sysMenu.setParentId(tempId);
										sysMenu.setSysCode(sysId);
										sysMenu.setDescription(menuKey);
										cList.add(sysMenu);
										otherMenuMap.put(menuKey, sysMenu);
										childMenuMap.put(tempId, cList);
									}
									childMenuMap.put(menuId, list);
								}
							}
						} catch(Exception e) {
							LOGGER.error("解析配置文件：" + fileName + "失败", e);
						}
					}
				}
			}
            if(LOGGER.isDebugEnabled())
                LOGGER.debug("装载系统子菜单完毕");
			this.menuMap = menuMap;
			this.childMenuMap = childMenuMap;
			this.otherMenuMap = otherMenuMap;
		} catch (Exception ex) {
			LOGGER.error("初始化菜单异常", ex);
			// The fields still hold the maps of the last successful load.
			throw new RuntimeException("初始化菜单异常", ex);
		} finally  {
			// The metadb context is closed whether the load succeeds or fails.
			context.close();
		}
	}

	@Override
	public void saveCacheStatus() {
	}

	@Override
	public void reloadAll() {
		initData();
	}

	@Override
	public void setCacheContext(IMetaDBCacheContext cacheContext) {
	}

	@Override
	public String[] getCachedEntityNames() {
		return new String[]{"SPRT_SYSMENU"};
	}

	@Override
	public IMetaDBCachePluginEventListener getEventListener() {
		return this;
	}

	@Override
	public IMetaDBCachePluginStatus getStatus() {
		return null;
	}

	@Override
	public void afterTransactionCommit(IEntity[] entities, int[] ids, ObjectOperateType[] operateTypes) {
		// Any committed change rebuilds every map, whatever entities or ids were reported.
		initData();
	}

	/**
	 * Returns the live map of the current load, not a copy; SysMenuContext reads it directly.
	 */
	public Map<String, List<ISysMenu>> getMenuMap() {
		return menuMap;
	}

	public Map<Integer, List<ISysMenu>> getChildMenuMap() {
		return childMenuMap;
	}

	public Map<String, ISysMenu> getOtherMenuMap() {
		return otherMenuMap;
	}
}
