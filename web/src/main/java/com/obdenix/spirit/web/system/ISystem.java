/*
 * Meta-object contract for a row of the SPRT_SYSTEM entity, carrying a system's code, name and
 * description.
 */
package com.obdenix.spirit.web.system;

import com.obdenix.base.metadb.IMetaObjectImpl;

public interface ISystem extends IMetaObjectImpl {

	public  static final String ENTITY_NAME="SPRT_SYSTEM";
	public String getSysCode();
	public void setSysCode(String sysCode);
	public String getSysName();
	public void setSysName(String sysName);
	public String getDescription();
	public void setDescription(String description);
}
