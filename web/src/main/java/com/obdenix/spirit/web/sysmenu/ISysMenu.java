/*
 * Menu record of the SPRT_SYSMENU entity, holding name, url, description, order, owning system
 * code and parent id, plus navigation to its children and parent menu.
 */
package com.obdenix.spirit.web.sysmenu;

import com.obdenix.base.metadb.IMetaObjectImpl;

import java.util.List;

public interface ISysMenu extends IMetaObjectImpl {

	static String ENTITY_NAME = "SPRT_SYSMENU";

	String getUrl();

	void setUrl(String value);

	Integer getParentId();

	void setParentId(Integer value);

	String getName();

	void setName(String value);

	String getDescription();

	void setDescription(String value);

	Integer getOrd();

	void setOrd(Integer value);

	/**
	 * 
	 * 所属系统标识
	 * 
	 */
	String getSysCode();

	void setSysCode(String value);
	
	List<ISysMenu> getChildren();
	
	ISysMenu getParent();
}
