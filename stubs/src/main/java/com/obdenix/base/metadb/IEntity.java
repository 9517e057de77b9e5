// Stand-in for the maker's MetaDB library (com.obdenix.base.metadb): written from this project's callers.
package com.obdenix.base.metadb;

import java.util.List;

/**
 * Definition of one entity, read from metadb_entity and metadb_property: its table, the class of
 * its objects and its properties (the table's columns have the properties' names).
 */
public interface IEntity {
	String getEntityName();

	String getTableName();

	/** Class name of the objects of this entity; it has a constructor taking the IEntity. */
	String getImplClass();

	List<IProperty> getProperties();

	/** The property of that name, case ignored; null when the entity has none. */
	IProperty getProperty(String propertyName);
}
