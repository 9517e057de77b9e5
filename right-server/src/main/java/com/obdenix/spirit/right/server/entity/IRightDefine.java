package com.obdenix.spirit.right.server.entity;

import com.obdenix.base.enumsupport.IEnumItem;
import com.obdenix.base.metadb.IMetaObjectImpl;

/***
 * 对应表： RIGHTDEFINE
 */
public interface IRightDefine extends IMetaObjectImpl {
	/***
	 * RIGHTDEFINE
	 */
	String ENTITY_NAME = "RIGHTDEFINE";

	
	/***
	 * 权限KEY
	 */
	String getRightDefineKey();

	
	/***
	 * 权限KEY
	 */
	void setRightDefineKey(String value);

	
	/***
	 * 权限名称
	 */
	String getRightDefineName();

	
	/***
	 * 权限名称
	 */
	void setRightDefineName(String value);

	
	/***
	 * 配置项
	 */
	String getFilterString();

	
	/***
	 * 配置项
	 */
	void setFilterString(String value);

	
	/***
	 * 权限项的权限分类，如客户访问权限、客户分配权限、涉外权限、分公司权限等
	 */
	IEnumItem getRightAuthType();

	
	/***
	 * 权限项的权限分类，如客户访问权限、客户分配权限、涉外权限、分公司权限等
	 */
	void setRightAuthType(IEnumItem value);

	
	/***
	 * 按枚举值设置权限分类
	 */
	void setRightAuthTypeEnumValue(Integer value);

}
