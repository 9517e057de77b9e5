// Stand-in for the maker's organisation library (com.obdenix.spirit.org): written from this project's callers.
package com.obdenix.spirit.org.client;

import com.obdenix.spirit.org.core.IEmployee;
import com.obdenix.spirit.org.core.IOrgObject;
import com.obdenix.spirit.org.core.IOrgUpdater;
import com.obdenix.spirit.org.core.IUnit;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

/**
 * Writes the organisation tables; every change is written (auto-commit) when it is made.
 */
class OrgUpdaterImpl implements IOrgUpdater {

	public IUnit addUnit(String name, String unitType, String description) {
		OrgObjectImpl.Unit unit = new OrgObjectImpl.Unit();
		unit.orgType = unitType.trim().toUpperCase(Locale.ENGLISH);
		unit.name = name;
		unit.description = description;
		unit.id = insert(unit.orgType, name, description, null, null);
		return unit;
	}

	public IEmployee addEmployee(String name, String userId, String description, boolean inService) {
		OrgObjectImpl.Employee e = new OrgObjectImpl.Employee();
		e.orgType = OrgObjectImpl.EMPLOYEE;
		e.name = name;
		e.userId = userId;
		e.description = description;
		e.inService = inService;
		e.id = insert(e.orgType, name, description, userId, inService ? "1" : "0");
		return e;
	}

	private String insert(String orgType, String name, String description, String userId, String inService) {
		Connection conn = null;
		try {
			conn = OrgDatabase.getConnection();
			PreparedStatement stmt = conn.prepareStatement("INSERT INTO SPRT_ORGOBJECT (ORGTYPE, NAME, DESCRIPTION,"
					+ " USERID, INSERVICE) VALUES (?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
			try {
				stmt.setString(1, orgType);
				stmt.setString(2, name);
				stmt.setString(3, description);
				stmt.setString(4, userId);
				stmt.setString(5, inService);
				stmt.executeUpdate();
				ResultSet keys = stmt.getGeneratedKeys();
				try {
					keys.next();
					return String.valueOf(keys.getInt(1));
				} finally {
					keys.close();
				}
			} finally {
				stmt.close();
			}
		} catch (SQLException e) {
			throw OrgDatabase.fail(e);
		} finally {
			OrgDatabase.close(conn);
		}
	}

	public void updateUnit(IUnit unit, String name, String unitType, String description) {
		String type = unitType == null ? null : unitType.trim().toUpperCase(Locale.ENGLISH);
		update("UPDATE SPRT_ORGOBJECT SET NAME = COALESCE(?, NAME), ORGTYPE = COALESCE(?, ORGTYPE),"
				+ " DESCRIPTION = COALESCE(?, DESCRIPTION) WHERE OBJID = ?", name, type, description, OrgDatabase.key(unit));
		if (unit instanceof OrgObjectImpl) {
			OrgObjectImpl o = (OrgObjectImpl) unit;
			o.name = name == null ? o.name : name;
			o.orgType = type == null ? o.orgType : type;
			o.description = description == null ? o.description : description;
		}
	}

	public void updateEmployee(IEmployee employee, String name, String userId, String description, boolean inService) {
		update("UPDATE SPRT_ORGOBJECT SET NAME = COALESCE(?, NAME), USERID = COALESCE(?, USERID),"
				+ " DESCRIPTION = COALESCE(?, DESCRIPTION), INSERVICE = ? WHERE OBJID = ?",
				name, userId, description, inService ? "1" : "0", OrgDatabase.key(employee));
		if (employee instanceof OrgObjectImpl.Employee) {
			OrgObjectImpl.Employee e = (OrgObjectImpl.Employee) employee;
			e.name = name == null ? e.name : name;
			e.userId = userId == null ? e.userId : userId;
			e.description = description == null ? e.description : description;
			e.inService = inService;
		}
	}

	public void addRelationShip(IOrgObject parent, IOrgObject child, String relationshipType) {
		Integer p = OrgDatabase.key(parent);
		Integer c = OrgDatabase.key(child);
		update("INSERT INTO SPRT_ORGRELATION (PARENTID, CHILDID, RELTYPE) SELECT ?, ?, ? FROM"
				+ " (VALUES(0)) WHERE NOT EXISTS (SELECT 1 FROM SPRT_ORGRELATION WHERE PARENTID = ? AND CHILDID = ?"
				+ " AND RELTYPE = ?)", p, c, relationshipType, p, c, relationshipType);
	}

	public void deleteRelationship(IOrgObject parent, IOrgObject child, String relationshipType) {
		if (relationshipType == null) {
			update("DELETE FROM SPRT_ORGRELATION WHERE PARENTID = ? AND CHILDID = ?",
					OrgDatabase.key(parent), OrgDatabase.key(child));
		} else {
			update("DELETE FROM SPRT_ORGRELATION WHERE PARENTID = ? AND CHILDID = ? AND RELTYPE = ?",
					OrgDatabase.key(parent), OrgDatabase.key(child), relationshipType);
		}
	}

	public void deleteObject(IOrgObject orgObject, boolean deleteRelationships) {
		Integer key = OrgDatabase.key(orgObject);
		if (deleteRelationships) {
			update("DELETE FROM SPRT_ORGRELATION WHERE PARENTID = ? OR CHILDID = ?", key, key);
		}
		update("DELETE FROM SPRT_ORGOBJECT WHERE OBJID = ?", key);
	}

	/** Changes are written when they are made, so nothing is left to write here. */
	public void flush() {
	}

	private void update(String sql, Object... params) {
		Connection conn = null;
		try {
			conn = OrgDatabase.getConnection();
			OrgDatabase.update(conn, sql, params);
		} catch (SQLException e) {
			throw OrgDatabase.fail(e);
		} finally {
			OrgDatabase.close(conn);
		}
	}
}
