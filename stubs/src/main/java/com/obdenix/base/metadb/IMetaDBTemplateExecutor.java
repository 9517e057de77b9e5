// Stand-in for the maker's MetaDB library (com.obdenix.base.metadb): written from this project's callers.
package com.obdenix.base.metadb;

/**
 * Work run by MetaDBTemplate.callExecutor in one transaction.
 */
public interface IMetaDBTemplateExecutor {
	void doInTransaction(IMetaDBContext context);
}
