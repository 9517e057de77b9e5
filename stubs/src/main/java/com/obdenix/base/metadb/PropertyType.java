// Stand-in for the maker's MetaDB library (com.obdenix.base.metadb): written from this project's callers.
package com.obdenix.base.metadb;

/**
 * Kind of value a property holds. The stand-in stores STRING, INTEGER, LONG, DOUBLE, BOOLEAN, DATE
 * and ENUM; the other kinds are named so callers can skip them.
 */
public enum PropertyType {
	STRING, INTEGER, LONG, DOUBLE, BOOLEAN, DATE, ENUM, STREAM, ENTITY, CREATETIMESTAMP, UPDATETIMESTAMP, VERSION, CLASS, BYTES
}
