/*
 * Accessor contract for a locally stored user record; the lock flag can only be written here,
 * because no getter is declared.
 */
package com.obdenix.spirit.web.um;

import com.obdenix.base.metadb.IMetaObjectImpl;

/**
 * 本地保存的用户信息（SPRT_USERINFO）
 */
public interface IUserInfo extends IMetaObjectImpl {
	public static final String ENTITY_NAME = "SPRT_USERINFO";

	public String getUserid();
	public void setUserid(String userid);
	public String getUsername();
	public void setUsername(String username);
	public void setLockflag(Boolean lockflag);
}
