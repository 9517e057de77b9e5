// Stand-in for the maker's MetaDB library (com.obdenix.base.metadb): written from this project's callers.
package com.obdenix.base.metadb;

import com.obdenix.base.metadb.query.IMetaDBQuery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An entity query (entity not null: where clause over its table) or a plain SQL query.
 */
class MetaDBQueryImpl<T> implements IMetaDBQuery<T> {
	private final MetaDBContextFactory factory;
	private final IEntity entity;
	private final String sql;
	private final Map<String, Object> params = new HashMap<String, Object>();
	private String orderBy;

	MetaDBQueryImpl(MetaDBContextFactory factory, IEntity entity, String sql) {
		this.factory = factory;
		this.entity = entity;
		this.sql = sql;
	}

	public void setParameter(String name, Object value) {
		params.put(name, value);
	}

	public void setParameters(Map<String, ?> values) {
		params.putAll(values);
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	@SuppressWarnings("unchecked")
	public List<T> getResult() {
		if (entity == null) {
			return (List<T>) factory.selectSql(sql, params, orderBy);
		}
		return factory.select(entity, sql, params, orderBy);
	}
}
