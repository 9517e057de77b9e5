/*
 * Implements the write-only user-property contract over MetaObjectImpl with the UserId, Name and
 * Value attributes. The entity comes from ENTITY_NAME or is passed in.
 */
package com.obdenix.spirit.web.um;

import com.obdenix.base.metadb.IEntity;
import com.obdenix.base.metadb.MetaDBContextFactory;
import com.obdenix.base.metadb.MetaObjectImpl;

public class UserInfoPropertyImpl extends MetaObjectImpl implements IUserInfoProperty {
	public UserInfoPropertyImpl() {
		this(MetaDBContextFactory.getInstance().getEntity(ENTITY_NAME));
	}

	public UserInfoPropertyImpl(IEntity entity) {
		super(entity);
	}

	public void setUserid(String userid) {
		this.put("UserId", userid);
	}

	public void setName(String name) {
		this.put("Name", name);
	}

	public void setValue(String value) {
		this.put("Value", value);
	}
}
