// Stand-in for the maker's organisation library (com.obdenix.spirit.org): written from this project's callers.
package com.obdenix.spirit.org.client;

import com.obdenix.spirit.org.core.IEmployee;
import com.obdenix.spirit.org.core.IOrgFinder;
import com.obdenix.spirit.org.core.IOrgObject;
import com.obdenix.spirit.org.core.IUnit;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the organisation tables.
 */
class OrgFinderImpl implements IOrgFinder {

	public IUnit getRoot() {
		return (IUnit) getOrgObject(OrgDatabase.ROOT_ID);
	}

	public IOrgObject getOrgObject(String id) {
		Integer key = OrgDatabase.key(id);
		if (key == null) {
			return null;
		}
		Connection conn = null;
		try {
			conn = OrgDatabase.getConnection();
			return OrgDatabase.findObject(conn, key);
		} catch (SQLException e) {
			throw OrgDatabase.fail(e);
		} finally {
			OrgDatabase.close(conn);
		}
	}

	public IEmployee getEmployeeByUserId(String userId) {
		if (userId == null) {
			return null;
		}
		List<IEmployee> list = employees("ORGTYPE = 'EMPLOYEE' AND USERID = ?", userId);
		return list.isEmpty() ? null : list.get(0);
	}

	public List<IEmployee> findEmployeesByName(String name, boolean like) {
		return employees("ORGTYPE = 'EMPLOYEE' AND NAME " + (like ? "LIKE" : "=") + " ?", name);
	}

	public List<IEmployee> getUnassignedEmployees() {
		return employees("ORGTYPE = 'EMPLOYEE' AND OBJID NOT IN (SELECT CHILDID FROM SPRT_ORGRELATION)");
	}

	private List<IEmployee> employees(String where, Object... params) {
		Connection conn = null;
		try {
			conn = OrgDatabase.getConnection();
			List<IEmployee> result = new ArrayList<IEmployee>();
			for (OrgObjectImpl o : OrgDatabase.findObjects(conn, where, params)) {
				result.add((IEmployee) o);
			}
			return result;
		} catch (SQLException e) {
			throw OrgDatabase.fail(e);
		} finally {
			OrgDatabase.close(conn);
		}
	}

	public List<IOrgObject> findOrgObjectsByPath(IOrgObject from, String path) {
		OrgPath orgPath = new OrgPath(path);
		Connection conn = null;
		try {
			conn = OrgDatabase.getConnection();
			OrgObjectImpl start = OrgDatabase.findObject(conn, OrgDatabase.key(from));
			List<IOrgObject> result = new ArrayList<IOrgObject>();
			if (start != null) {
				result.addAll(orgPath.walk(conn, start));
			}
			return result;
		} catch (SQLException e) {
			throw OrgDatabase.fail(e);
		} finally {
			OrgDatabase.close(conn);
		}
	}

	public IOrgObject findOrgObjectByPath(IOrgObject from, String path) {
		List<IOrgObject> list = findOrgObjectsByPath(from, path);
		return list.isEmpty() ? null : list.get(0);
	}

	public boolean isMatch(IOrgObject from, String expression, IOrgObject target) {
		if (from == null || target == null) {
			return false;
		}
		for (IOrgObject o : findOrgObjectsByPath(from, expression)) {
			if (o.getId().equals(target.getId())) {
				return true;
			}
		}
		return false;
	}
}
