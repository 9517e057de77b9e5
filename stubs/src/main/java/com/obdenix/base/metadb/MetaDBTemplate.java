// Stand-in for the maker's MetaDB library (com.obdenix.base.metadb): written from this project's callers.
package com.obdenix.base.metadb;

import com.obdenix.base.metadb.query.IMetaDBQuery;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * IMetaDBContext calls plus callExecutor: the executor's work runs in one transaction, committed
 * when it returns and rolled back when it throws (the exception goes on). A template made with
 * MetaDBContextFactory.CREATE_ONLY always runs its own transaction; the default one joins the
 * transaction the thread is already in.
 */
public class MetaDBTemplate {
	private final MetaDBContextFactory factory = MetaDBContextFactory.getInstance();
	private final IMetaDBContext context = factory.createContext();
	private final boolean createOnly;

	public MetaDBTemplate() {
		this(0);
	}

	public MetaDBTemplate(int createType) {
		this.createOnly = createType == MetaDBContextFactory.CREATE_ONLY;
	}

	public void callExecutor(final IMetaDBTemplateExecutor executor) {
		try {
			factory.inTransaction(createOnly, new Callable<Object>() {
				public Object call() {
					executor.doInTransaction(context);
					return null;
				}
			});
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public <T> List<T> query(IEntity entity, String where, Map<String, ?> params) {
		return context.query(entity, where, params);
	}

	public <T> List<T> query(String entityName, String where, Map<String, ?> params) {
		return context.query(entityName, where, params);
	}

	public Object get(String entityName, String propertyName, Object value) {
		return context.get(entityName, propertyName, value);
	}

	public Object get(String entityName, Object id) {
		return context.get(entityName, id);
	}

	public Object load(String entityName, String propertyName, Object value) {
		return context.load(entityName, propertyName, value);
	}

	public Object load(String entityName, Object id) {
		return context.load(entityName, id);
	}

	public IMetaObjectImpl createNewMetaObject(String entityName) {
		return context.createNewMetaObject(entityName);
	}

	public IMetaDBQuery createQuery(String entityName, String where) {
		return context.createQuery(entityName, where);
	}

	public IMetaDBQuery createSqlQuery(String sql) {
		return context.createSqlQuery(sql);
	}
}
