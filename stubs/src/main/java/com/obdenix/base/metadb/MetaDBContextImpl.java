// Stand-in for the maker's MetaDB library (com.obdenix.base.metadb): written from this project's callers.
package com.obdenix.base.metadb;

import com.obdenix.base.metadb.query.IMetaDBQuery;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Works on the thread's transaction when there is one, otherwise each call on its own connection;
 * so it holds nothing and close() has nothing to free.
 */
class MetaDBContextImpl implements IMetaDBContext {
	private final MetaDBContextFactory factory;

	MetaDBContextImpl(MetaDBContextFactory factory) {
		this.factory = factory;
	}

	public <T> List<T> query(IEntity entity, String where, Map<String, ?> params) {
		return factory.select(entity, where, params, null);
	}

	public <T> List<T> query(Class<T> type, String where, Map<String, ?> params) {
		return query(factory.getEntity(type), where, params);
	}

	public <T> List<T> query(String entityName, String where, Map<String, ?> params) {
		return query(factory.getEntity(entityName), where, params);
	}

	private Object first(IEntity entity, String column, Object value) {
		List<Object> rows = query(entity, column + " = :value", Collections.singletonMap("value", value));
		return rows.isEmpty() ? null : rows.get(0);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(Class<T> type, String propertyName, Object value) {
		return (T) first(factory.getEntity(type), propertyName, value);
	}

	public Object get(String entityName, String propertyName, Object value) {
		return first(factory.getEntity(entityName), propertyName, value);
	}

	public Object get(String entityName, Object id) {
		return first(factory.getEntity(entityName), "objid", id);
	}

	private static Object found(Object object, String entityName, Object key) {
		if (object == null) {
			throw new IllegalArgumentException("no " + entityName + " object for " + key);
		}
		return object;
	}

	public Object load(String entityName, String propertyName, Object value) {
		return found(get(entityName, propertyName, value), entityName, propertyName + "=" + value);
	}

	public Object load(String entityName, Object id) {
		return found(get(entityName, id), entityName, "objid=" + id);
	}

	@SuppressWarnings("unchecked")
	public <T> T createNewMetaObject(Class<T> type) {
		return (T) factory.newObject(factory.getEntity(type));
	}

	public IMetaObjectImpl createNewMetaObject(String entityName) {
		return factory.newObject(factory.getEntity(entityName));
	}

	public IMetaDBQuery createQuery(String entityName, String where) {
		return new MetaDBQueryImpl<Object>(factory, factory.getEntity(entityName), where);
	}

	public IMetaDBQuery createSqlQuery(String sql) {
		return new MetaDBQueryImpl<Object>(factory, null, sql);
	}

	public void close() {
	}
}
