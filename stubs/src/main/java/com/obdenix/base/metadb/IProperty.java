// Stand-in for the maker's MetaDB library (com.obdenix.base.metadb): written from this project's callers.
package com.obdenix.base.metadb;

/**
 * One property of an entity; its column has the same name.
 */
public interface IProperty {
	String getPropertyName();

	PropertyType getPropertyType();

	PropertyDBType getPropertyDBType();

	/** For ENUM properties, the AbstractEnumItem subclass holding the items; otherwise null. */
	String getEnumClass();
}
