/*
 * Lists metadata entities from the metadb_entity table as CacheHelper objects and asks the MetaDB
 * cache context to reload one named entity or all of them. Each listing method runs one query for
 * the entities, then one more query per row through getCatalogName to fill in the catalog name.
 * One shared instance comes from getInstance. Reload failures are printed and rethrown as
 * RuntimeException with the original message and cause.
 */
package com.obdenix.spirit.web.cache;

import com.obdenix.base.metadb.MetaDBContextFactory;
import com.obdenix.base.metadb.MetaDBTemplate;
import com.obdenix.base.metadb.query.IMetaDBQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MetadbCacheContext {
	/**
	 * Shared by every caller; it is assigned only inside the synchronized getInstance, on the
	 * first call.
	 */
	private static MetadbCacheContext instance = null;

	private MetadbCacheContext() {
	}

	/**
	 * The lazy singleton is created under the class lock, so concurrent first calls still get one
	 * instance.
	 */
	public static synchronized MetadbCacheContext getInstance() {

		if (instance == null) {
			instance = new MetadbCacheContext();
		}

		return instance;
	}

	@SuppressWarnings("unchecked")
	public List<CacheHelper> getEntityInfo(){
		List<CacheHelper> helperList=new ArrayList<CacheHelper>();
		String sql="select entityname,catalogkey,entityinfo from metadb_entity";
		IMetaDBQuery  query=new MetaDBTemplate().createSqlQuery(sql);
		List<Map> list=query.getResult();
		// A null query result yields an empty list rather than null.
		if(list!=null){
			Iterator<Map> iterator=list.iterator();
			while(iterator.hasNext()){
				Map<String,String>map=iterator.next();
				CacheHelper helper=new CacheHelper();
				helper.setCatalogKey(map.get("catalogkey"));
				helper.setEntityInfo(map.get("entityinfo"));
				helper.setEntityName(map.get("entityname"));
				String catalogName=getCatalogName(map.get("catalogkey"));
				helper.setCatalogName(catalogName);
				helperList.add(helper);
			}
		}
		return helperList;
	}
	@SuppressWarnings("unchecked")
	public String getCatalogName(String catalogKey){
		// Stays "" when no catalog row matches; when several match, the last row read wins.
		String catalogName="";
		Map<String ,String>paramMap=new HashMap<String, String>();
		paramMap.put("key",catalogKey);
		String sql="select catalogname from metadb_entitycatalog where catalogkey=:key";
		IMetaDBQuery  query=new MetaDBTemplate().createSqlQuery(sql);
		query.setParameters(paramMap);
		List<Map> list=query.getResult();
		if(list!=null){
			Iterator<Map> iterator=list.iterator();
			while(iterator.hasNext()){
				Map<String,String>map=iterator.next();
				catalogName=map.get("catalogname");
			}
		}
		return catalogName;
	}
	public void refreshCache(String entityName){
		try {
			System.out.println("refreshCache");
			// The single name is wrapped in a one-element array, so a null name is still passed as
			// an array of length one.
			MetaDBContextFactory.getInstance().getCacheContext().notifyReload(new String[]{entityName});
		} catch (Exception e) {
			e.printStackTrace();
			// The original exception is kept as the cause, so its stack trace survives the
			// rethrow.
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	public void refreshAllCache(){
		try {
			System.out.println("refreshAllCache");
			// Calls notifyReload with no arguments, unlike refreshCache, which names one entity.
			MetaDBContextFactory.getInstance().getCacheContext().notifyReload();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	public List<CacheHelper> getEntityInfo(String entityName,String entityInfo){
		List<CacheHelper> helperList=new ArrayList<CacheHelper>();
		// A blank name falls back to a substring search on entityinfo. A null entityInfo counts
		// as empty, so every entity with an info text matches.
		if(entityName==null||entityName.trim().equals("")){
			String sql="select entityname,catalogkey,entityinfo from metadb_entity where entityinfo like:entity";
			// For example, entityInfo "order" binds "%order%" to :entity.
			String param="%"+(entityInfo==null?"":entityInfo)+"%";
			helperList=generateList(param,sql);
			
		}else {
			// A non-blank name must match exactly; it is neither trimmed nor upper-cased.
			String sql="select entityname,catalogkey,entityinfo from metadb_entity where entityname=:entity";
			helperList=generateList(entityName,sql);
			
		}
		return helperList;
	}
	@SuppressWarnings("unchecked")
	private List<CacheHelper> generateList(String entity,String sql){
		List<CacheHelper> helperList=new ArrayList<CacheHelper>();
		Map<String ,String>paramMap=new HashMap<String, String>();
		// Both SQL strings in getEntityInfo(String, String) use :entity, so this one key serves
		// either query.
		paramMap.put("entity",entity);
		IMetaDBQuery  query=new MetaDBTemplate().createSqlQuery(sql);
		query.setParameters(paramMap);
		List<Map> maps=query.getResult();
		// Unlike the no-argument getEntityInfo, this iterates the result without a null check, so
		// the query must return a list.
		Iterator<Map> iterator=maps.iterator();
		while(iterator.hasNext()){
			Map<String,String>map=iterator.next();
			CacheHelper helper=new CacheHelper();
			helper.setCatalogKey(map.get("catalogkey"));
			helper.setEntityInfo(map.get("entityinfo"));
			helper.setEntityName(map.get("entityname"));
			String catalogName=getCatalogName(map.get("catalogkey"));
			helper.setCatalogName(catalogName);
			helperList.add(helper);
		}
		return helperList;
	}
}
