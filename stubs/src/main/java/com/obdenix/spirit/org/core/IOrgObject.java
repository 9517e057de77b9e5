// Stand-in for the maker's organisation library (com.obdenix.spirit.org): written from this project's callers.
package com.obdenix.spirit.org.core;

/**
 * One node of the organisation tree: a unit (unit, position, team, role) or an employee.
 */
public interface IOrgObject {

	String getId();

	String getName();

	String getDescription();
}
