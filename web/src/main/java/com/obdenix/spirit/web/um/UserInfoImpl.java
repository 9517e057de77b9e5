/*
 * Implements the local user accessors over MetaObjectImpl with the attributes UserId, UserName and
 * LockFlag. The no-argument constructor resolves the entity by ENTITY_NAME through the MetaDB
 * context.
 */
package com.obdenix.spirit.web.um;

import com.obdenix.base.metadb.IEntity;
import com.obdenix.base.metadb.MetaDBContextFactory;
import com.obdenix.base.metadb.MetaObjectImpl;

public class UserInfoImpl extends MetaObjectImpl implements IUserInfo {
	public UserInfoImpl() {
		this(MetaDBContextFactory.getInstance().getEntity(ENTITY_NAME));
	}

	public UserInfoImpl(IEntity entity) {
		super(entity);
	}

	public String getUserid() {
		return (String) this.get("UserId");
	}

	public void setUserid(String userid) {
		this.put("UserId", userid);
	}

	public String getUsername() {
		return (String) this.get("UserName");
	}

	public void setUsername(String username) {
		this.put("UserName", username);
	}

	/**
	 * Write-only, matching the interface, which declares no getter.
	 */
	public void setLockflag(Boolean lockflag) {
		this.put("LockFlag", lockflag);
	}
}
