/*
 * A system record over MetaObjectImpl. The code, name and description accessors map to the
 * SysCode, SysName and Description attributes through the inherited get and put.
 */
package com.obdenix.spirit.web.system;

import com.obdenix.base.metadb.IEntity;
import com.obdenix.base.metadb.MetaDBContextFactory;
import com.obdenix.base.metadb.MetaObjectImpl;

public class SystemImpl extends MetaObjectImpl implements ISystem {
	/**
	 * Resolves the entity through the MetaDB context singleton, which must be available when this
	 * constructor runs.
	 */
	public SystemImpl() {
		this(MetaDBContextFactory.getInstance().getEntity(ENTITY_NAME));
	}

	public SystemImpl(IEntity entity) {
		super(entity);
	}

	public String getSysCode() {
		return (String) this.get("SysCode");
	}

	public void setSysCode(String sysCode) {
		this.put("SysCode", sysCode);
	}

	public String getSysName() {
		return (String) this.get("SysName");
	}

	public void setSysName(String sysName) {
		this.put("SysName", sysName);
	}

	public String getDescription() {
		return (String) this.get("Description");
	}

	public void setDescription(String description) {
		this.put("Description", description);
	}
}
