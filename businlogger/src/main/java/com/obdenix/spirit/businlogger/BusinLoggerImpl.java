/*
 * Gives typed access to a generic meta-object record of entity SPRT_BUSINLOGGER. Each getter reads
 * the value stored under a fixed field-name key and casts it, and each setter puts the value under
 * the same key. The keys must match the entity's field names as written.
 */
package com.obdenix.spirit.businlogger;

import com.obdenix.base.metadb.IEntity;
import com.obdenix.base.metadb.MetaDBContextFactory;
import com.obdenix.base.metadb.MetaObjectImpl;

import java.util.Date;

public class BusinLoggerImpl extends MetaObjectImpl implements IBusinLogger{

	public BusinLoggerImpl() {
		// Looks up the entity definition by name from the MetaDBContextFactory singleton; the
		// literal equals IBusinLogger.ENTITY_NAME.
		this(MetaDBContextFactory.getInstance().getEntity("SPRT_BUSINLOGGER"));
	}

	public BusinLoggerImpl(IEntity entity) {
		super(entity);
	}

	@Override
	public String getUserID() {
		// The cast throws ClassCastException if the stored value is not a String.
		return (String) get("UserID");
	}

	@Override
	public void setUserID(String value) {
		put("UserID", value);
	}

	@Override
	public Integer getOperateType() {
		// OperateType must be stored as an Integer; a value of another numeric type fails this
		// cast.
		return (Integer) get("OperateType");
	}

	@Override
	public void setOperateType(Integer value) {
		put("OperateType", value);
	}

	@Override
	public String getDescription() {
		return (String) get("Description");
	}

	@Override
	public void setDescription(String value) {
		put("Description", value);
	}

	@Override
	public Date getStartTime() {
		// StartTime is cast to java.util.Date; EndTime below follows the same rule.
		return (Date) get("StartTime");
	}

	@Override
	public void setStartTime(Date value) {
		put("StartTime", value);
	}

	@Override
	public Date getEndTime() {
		return (Date) get("EndTime");
	}

	@Override
	public void setEndTime(Date value) {
		put("EndTime", value);
	}

	@Override
	public String getURL() {
		return (String) get("URL");
	}

	@Override
	public void setURL(String value) {
		put("URL", value);
	}

	@Override
	public Integer getMenuID() {
		return (Integer) get("MenuID");
	}

	@Override
	public void setMenuID(Integer value) {
		put("MenuID", value);
	}

	@Override
	public String getPhysicalAddress() {
		return (String) get("PhysicalAddress");
	}

	@Override
	public void setPhysicalAddress(String value) {
		put("PhysicalAddress", value);
	}


	@Override
	public String getIpAddress() {
		return (String) get("IpAddress");
	}

	@Override
	public void setIpAddress(String value) {
		put("IpAddress", value);

	}

	@Override
	public String getModuleName() {
		return (String) get("ModuleName");
	}

	@Override
	public void setModuleName(String value) {
		put("ModuleName", value);
	}

}
