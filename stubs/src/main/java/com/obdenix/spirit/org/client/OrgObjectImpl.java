// Stand-in for the maker's organisation library (com.obdenix.spirit.org): written from this project's callers.
package com.obdenix.spirit.org.client;

import com.obdenix.spirit.org.core.IEmployee;
import com.obdenix.spirit.org.core.IOrgObject;
import com.obdenix.spirit.org.core.IUnit;

/**
 * One row of SPRT_ORGOBJECT. Units (unit, position, team, role) are IUnit, employees IEmployee.
 */
public class OrgObjectImpl implements IOrgObject {

	static final String EMPLOYEE = "EMPLOYEE";

	String id;
	String orgType;
	String name;
	String description;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getOrgType() {
		return orgType;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IOrgObject && id.equals(((IOrgObject) o).getId());
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return orgType + "[" + id + "," + name + "]";
	}

	public static class Unit extends OrgObjectImpl implements IUnit {
		public String getUnitType() {
			return orgType;
		}
	}

	public static class Employee extends OrgObjectImpl implements IEmployee {
		String userId;
		boolean inService;

		public String getUserId() {
			return userId;
		}

		public boolean isInService() {
			return inService;
		}
	}
}
