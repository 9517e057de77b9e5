/*
 * Meta-object contract for a row of SPRT_SYSDICT, holding an item, a key value, a numeric key
 * number and a modifiable flag.
 */
package com.obdenix.spirit.web.system;

import com.obdenix.base.metadb.IMetaObjectImpl;

public interface ISystemDictionary extends IMetaObjectImpl{

	public  static final String ENTITY_NAME="SPRT_SYSDICT";
	public Boolean getCanmodify();
	public void setCanmodify(Boolean canModify);
	public String getItem();
	public void setItem(String item);
	public String getKeyvalue();
	public void setKeyvalue(String keyvalue);
	public Integer getKeyno();
	public void setKeyno(Integer keyno);
}
