package com.obdenix.spirit.right.server.entity;

import com.obdenix.base.metadb.IMetaObjectImpl;

/***
 * 对应表： RIGHTAUTH
 */
public interface IRightAuth extends IMetaObjectImpl {
	/***
	 * RIGHTAUTH
	 */
	String ENTITY_NAME = "RIGHTAUTH";

	
	/***
	 * 拥有权限的机构ID/用户ID
	 */
	String getAuthOrgId();

	
	/***
	 * 拥有权限的机构ID/用户ID
	 */
	void setAuthOrgId(String value);

	
	/***
	 * 权限表达式-orgs规则为a,b,c这种形式， user为{UserID}字符串
	 */
	String getAuthOrgExp();

	
	/***
	 * 权限表达式-orgs规则为a,b,c这种形式， user为{UserID}字符串
	 */
	void setAuthOrgExp(String value);

	
	/***
	 * 数据对象，如MOR层级对象，一号位归属对象等
	 */
	String getObjectKey();

	
	/***
	 * 数据对象，如MOR层级对象，一号位归属对象等
	 */
	void setObjectKey(String value);

	
	/***
	 * 权限点KEY
	 */
	String getRightDefineKey();

	
	/***
	 * 权限点KEY
	 */
	void setRightDefineKey(String value);

	
	/***
	 * 是否权限黑名单（要排除掉的对象）
	 */
	Boolean getRejectFlag();

	
	/***
	 * 是否权限黑名单（要排除掉的对象）
	 */
	void setRejectFlag(Boolean value);

	
	/***
	 * 权限名称分类，如visit，assign，trade等
	 */
	String getRightType();

	
	/***
	 * 权限名称分类，如visit，assign，trade等
	 */
	void setRightType(String value);

}
