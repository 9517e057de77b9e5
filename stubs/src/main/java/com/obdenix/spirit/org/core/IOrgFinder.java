// Stand-in for the maker's organisation library (com.obdenix.spirit.org): written from this project's callers.
package com.obdenix.spirit.org.core;

import java.util.List;

/**
 * Reads the organisation tree.
 * <p>Paths are steps joined by ':', each step DOWN(...) or UP(...) with conditions joined by ';':
 * orgtype='x', orgtype in ['a','b'], orgname='x', level=n (default 1) or level=all (the node itself
 * and every level). Keywords, directions and types are case-insensitive, e.g.
 * "down(level=all):down(orgtype='employee')".</p>
 */
public interface IOrgFinder {

	/** The root unit, id "99999". */
	IUnit getRoot();

	/** The object of that id, or null. */
	IOrgObject getOrgObject(String id);

	/** The employee linked to that UM user id, or null. */
	IEmployee getEmployeeByUserId(String userId);

	/** Employees by name; with like, name is a SQL LIKE pattern ("%" for all). */
	List<IEmployee> findEmployeesByName(String name, boolean like);

	/** Employees that hang under no unit. */
	List<IEmployee> getUnassignedEmployees();

	/** Every object the path reaches from the given one, in tree order. */
	List<IOrgObject> findOrgObjectsByPath(IOrgObject from, String path);

	/** The first object the path reaches from the given one, or null. */
	IOrgObject findOrgObjectByPath(IOrgObject from, String path);

	/** True when the expression, walked from "from", reaches target. */
	boolean isMatch(IOrgObject from, String expression, IOrgObject target);
}
