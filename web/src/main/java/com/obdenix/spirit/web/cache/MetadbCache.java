/*
 * Builds, but does not run, a parameterised SQL query that joins metadb_entity to
 * metadb_entitycatalog. The query lists enabled entities whose cache flag is 1 and whose cache
 * size is positive, optionally narrowed by like-filters on entity info and name. setDefaultOrderBy
 * supplies the ordering by catalog name, then entity name.
 */
package com.obdenix.spirit.web.cache;

import com.obdenix.base.metadb.MetaDBTemplate;
import com.obdenix.base.metadb.query.IMetaDBQuery;
import com.obdenix.spirit.webcontrol.table.ITableAware;
import com.obdenix.spirit.webcontrol.utils.QueryUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class MetadbCache implements ITableAware{
	@SuppressWarnings("unchecked")
	@Override
	public Object getResult(Map<String, String> paramMap, HttpServletRequest request)
			throws Exception {
		String entityInfo = paramMap.get("entityInfo");
		String entityName = paramMap.get("entityName");
		Map paras = new HashMap();
		StringBuilder querySql = new StringBuilder("select a.entityname, a.entityinfo, b.catalogname\n");
		querySql.append("  from metadb_entity a, metadb_entitycatalog b\n");
		querySql.append(" where a.catalogkey = b.catalogkey\n");
		querySql.append(" and a.idcacheflag = 1\n");
		querySql.append(" and a.idcachesize > 0\n");
		querySql.append(" and a.enableflag = 1\n");
		// Only the name filter is upper-cased, so "user" searches as "USER"; entityInfo is matched
		// as typed.
		if (entityName != null) {
			entityName = entityName.toUpperCase();
		}
		QueryUtils.buildLike("a.entityinfo", entityInfo, querySql, paras);
		QueryUtils.buildLike("a.entityname", entityName, querySql, paras);
		IMetaDBQuery result = new MetaDBTemplate().createSqlQuery(querySql.toString());
		// Parameters are attached only when buildLike put something into paras, so an unfiltered
		// query carries none.
		if (!paras.isEmpty()) {
			result.setParameters(paras);
		}
		return result;
	}

	@Override
	public String setDefaultOrderBy(Map<String, String> paramMap,
			HttpServletRequest request) {
		return "b.catalogname,a.entityname";
	}
}
