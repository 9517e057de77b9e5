// Stand-in for the maker's MetaDB library (com.obdenix.base.metadb): written from this project's callers.
package com.obdenix.base.metadb.query;

import java.util.List;
import java.util.Map;

/**
 * A query not yet run: an entity query (rows are the entity's objects) or a SQL query (rows are
 * maps keyed by lower-case column label). getResult runs it each time it is called.
 */
public interface IMetaDBQuery<T> {
	void setParameter(String name, Object value);

	void setParameters(Map<String, ?> params);

	/** Appended to the statement as "order by ...". */
	void setOrderBy(String orderBy);

	List<T> getResult();
}
