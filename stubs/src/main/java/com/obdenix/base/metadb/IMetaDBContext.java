// Stand-in for the maker's MetaDB library (com.obdenix.base.metadb): written from this project's callers.
package com.obdenix.base.metadb;

import com.obdenix.base.metadb.query.IMetaDBQuery;

import java.util.List;
import java.util.Map;

/**
 * Access to the entities' rows. Where clauses are SQL over the entity's table (property names are
 * column names, an "order by" may follow) with :name parameters taken from the map. A class
 * argument names the entity by its ENTITY_NAME constant. get returns null when no row matches,
 * load throws; both return the first row when several match.
 */
public interface IMetaDBContext {
	<T> List<T> query(IEntity entity, String where, Map<String, ?> params);

	<T> List<T> query(Class<T> type, String where, Map<String, ?> params);

	<T> List<T> query(String entityName, String where, Map<String, ?> params);

	<T> T get(Class<T> type, String propertyName, Object value);

	Object get(String entityName, String propertyName, Object value);

	Object get(String entityName, Object id);

	Object load(String entityName, String propertyName, Object value);

	Object load(String entityName, Object id);

	<T> T createNewMetaObject(Class<T> type);

	IMetaObjectImpl createNewMetaObject(String entityName);

	IMetaDBQuery createQuery(String entityName, String where);

	/** A plain SQL query; its rows are maps keyed by lower-case column label. */
	IMetaDBQuery createSqlQuery(String sql);

	void close();
}
