// Stand-in for the maker's MetaDB library (com.obdenix.base.metadb): written from this project's callers.
package com.obdenix.base.metadb;

/**
 * Column type of a property: ENUM properties are INTEGER columns, BOOLEAN ones CHAR ('0'/'1').
 */
public enum PropertyDBType {
	VARCHAR, INTEGER, BIGINT, DOUBLE, CHAR, TIMESTAMP, OTHER;

	static PropertyDBType of(PropertyType type) {
		switch (type) {
		case STRING:
			return VARCHAR;
		case INTEGER:
		case ENUM:
			return INTEGER;
		case LONG:
			return BIGINT;
		case DOUBLE:
			return DOUBLE;
		case BOOLEAN:
			return CHAR;
		case DATE:
			return TIMESTAMP;
		default:
			return OTHER;
		}
	}
}
