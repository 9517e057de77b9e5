// Stand-in for the maker's MetaDB library (com.obdenix.base.metadb): written from this project's callers.
package com.obdenix.base.metadb;

/**
 * A meta object that can be stored: save() inserts it (no id yet) or updates it, delete() removes
 * it; inside MetaDBTemplate.callExecutor both join that transaction, otherwise each commits alone.
 */
public interface IMetaObjectImpl extends IMetaObject {
	void setId(Integer id);

	/** Stores the item of the property's enumeration class whose value is given. */
	void setEnumValue(String propertyName, Integer value);

	void save();

	void delete();
}
