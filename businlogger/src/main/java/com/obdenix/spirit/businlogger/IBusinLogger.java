/*
 * Declares the typed fields of a business-log record: user, operation type, description, start and
 * end time, URL, menu, physical and IP address, and module name. Each has a getter and a setter on
 * top of the base meta-object contract.
 */
package com.obdenix.spirit.businlogger;

import com.obdenix.base.metadb.IMetaObjectImpl;

import java.util.Date;

public interface IBusinLogger extends IMetaObjectImpl{
	
	/**
	 * Same name that BusinLoggerImpl's no-argument constructor passes as a literal to look up its
	 * entity.
	 */
	public static final String ENTITY_NAME = "SPRT_BUSINLOGGER";

	public String getUserID();
	public void setUserID(String value);
	public Integer getOperateType();
	public void setOperateType(Integer value);
	public String getDescription();
	public void setDescription(String value);
	public Date getStartTime();
	public void setStartTime(Date value);
	public Date getEndTime();
	public void setEndTime(Date value);
	public String getURL();
	public void setURL(String value) ;
	public Integer getMenuID();
	public void setMenuID(Integer value) ;
	public String getPhysicalAddress();
	public void setPhysicalAddress(String value) ;
	public String getIpAddress();
	public void setIpAddress(String value) ;
	public String getModuleName();
	public void setModuleName(String value) ;

}
