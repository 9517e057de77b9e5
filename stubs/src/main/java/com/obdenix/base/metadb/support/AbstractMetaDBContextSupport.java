// Stand-in for the maker's MetaDB library (com.obdenix.base.metadb): written from this project's callers.
package com.obdenix.base.metadb.support;

import com.obdenix.base.metadb.IMetaDBContext;
import com.obdenix.base.metadb.MetaDBContextFactory;

/**
 * Base of classes that work on MetaDB: getMetaDBContext() gives a context (made on first use),
 * which works in the thread's transaction when there is one.
 */
public abstract class AbstractMetaDBContextSupport {
	private IMetaDBContext metaDBContext;

	public IMetaDBContext getMetaDBContext() {
		if (metaDBContext == null) {
			metaDBContext = MetaDBContextFactory.getInstance().createContext();
		}
		return metaDBContext;
	}
}
