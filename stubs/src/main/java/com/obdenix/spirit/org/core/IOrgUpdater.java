// Stand-in for the maker's organisation library (com.obdenix.spirit.org): written from this project's callers.
package com.obdenix.spirit.org.core;

/**
 * Changes the organisation tree. Each change is written at once; flush() ends a batch of changes.
 */
public interface IOrgUpdater {

	IUnit addUnit(String name, String unitType, String description);

	IEmployee addEmployee(String name, String userId, String description, boolean inService);

	/** Arguments left null keep their old values. */
	void updateUnit(IUnit unit, String name, String unitType, String description);

	/** Arguments left null keep their old values. */
	void updateEmployee(IEmployee employee, String name, String userId, String description, boolean inService);

	/** Links child under parent with the given relationship type (e.g. "UNDERLINE"). */
	void addRelationShip(IOrgObject parent, IOrgObject child, String relationshipType);

	/** Unlinks child from parent; a null type removes every relationship between the two. */
	void deleteRelationship(IOrgObject parent, IOrgObject child, String relationshipType);

	/** Deletes the object; with deleteRelationships its links go too. */
	void deleteObject(IOrgObject orgObject, boolean deleteRelationships);

	void flush();
}
