/*
 * Accessor contract for one configurable user property: its name, type and value as strings.
 * ENTITY_NAME names the entity that implementations look up.
 */
package com.obdenix.spirit.web.um;

import com.obdenix.base.metadb.IMetaObjectImpl;

/**
 * 用户属性配置（SPRT_PROPERTYCONFIG）：属性名、类型（enum时Propertyvalue为逗号分隔的枚举值）
 */
public interface IPropertyConfig extends IMetaObjectImpl {
	public static final String ENTITY_NAME = "SPRT_PROPERTYCONFIG";

	public String getPropertyname();
	public void setPropertyname(String propertyname);
	public String getPropertytype();
	public void setPropertytype(String propertytype);
	public String getPropertyvalue();
	public void setPropertyvalue(String propertyvalue);
}
