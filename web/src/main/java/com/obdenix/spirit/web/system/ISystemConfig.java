/*
 * Meta-object contract for a row of SPRT_SYSCONFIG. Rows form a tree through parentclass:
 * top-level rows use "headerItem", and children name the key of their parent row, as
 * SystemConfigAction walks them. The config services store and query syscode in upper case, so
 * lookups by system code ignore the caller's case.
 */
package com.obdenix.spirit.web.system;

import com.obdenix.base.metadb.IMetaObjectImpl;

public interface ISystemConfig extends IMetaObjectImpl {

	public  static final String ENTITY_NAME="SPRT_SYSCONFIG";
	public String getItem();
	public void setItem(String item);
	public String getValue();
	public void setValue(String value);
	public String getSyscode();
	public void setSyscode(String syscode);
	public Boolean getCanmodify();
	public void setCanmodify(Boolean canmodify);
	public String getDesciption();
	public void setDesciption(String desciption);
	public String getValuetype();
	public void setValuetype(String valuetype);
	public String getValuebound();
	public void setValuebound(String valuebound);
	public Boolean getCanshow();
	public void setCanshow(Boolean canshow);
	public String getParentclass();
	public void setParentclass(String parentclass);
	public String getChildclass();
	public void setChildclass(String childclass);
	public String getKey();
	public void setKey(String key);
}
