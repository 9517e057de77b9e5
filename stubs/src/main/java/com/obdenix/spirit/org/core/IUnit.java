// Stand-in for the maker's organisation library (com.obdenix.spirit.org): written from this project's callers.
package com.obdenix.spirit.org.core;

/**
 * A unit of the organisation tree. getUnitType() answers the type name in upper case, the
 * toString() of one of the UnitType items.
 */
public interface IUnit extends IOrgObject {

	enum UnitType {
		UNIT, POSITION, TEAM, ROLE
	}

	String getUnitType();
}
