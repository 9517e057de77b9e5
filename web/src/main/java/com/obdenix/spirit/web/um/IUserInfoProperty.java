/*
 * Write-only contract for one name and value property of a user, keyed by user id.
 */
package com.obdenix.spirit.web.um;

import com.obdenix.base.metadb.IMetaObjectImpl;

/**
 * 本地保存的用户属性（SPRT_USERPROPERTY）
 */
public interface IUserInfoProperty extends IMetaObjectImpl {
	public static final String ENTITY_NAME = "SPRT_USERPROPERTY";

	public void setUserid(String userid);
	public void setName(String name);
	public void setValue(String value);
}
