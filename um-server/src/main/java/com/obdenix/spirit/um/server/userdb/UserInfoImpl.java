/*
 * Gives the USERINFO entity typed accessors over a generic meta-db object: each getter reads one
 * named field through the inherited get and casts it, and each setter stores the value through put
 * under the same key. The no-argument constructor resolves the entity by ENTITY_NAME from the
 * shared meta-db context, so that context must know USERINFO before an instance is made.
 */
package com.obdenix.spirit.um.server.userdb;

import com.obdenix.base.metadb.IEntity;
import com.obdenix.base.metadb.MetaDBContextFactory;

/**
 * 实体USERINFO
 */
public class UserInfoImpl extends com.obdenix.base.metadb.MetaObjectImpl implements UserInfo {

    public UserInfoImpl() {
        // Looks the entity up on every construction instead of caching it, so later changes to the
        // context's entity are picked up.
        this(MetaDBContextFactory.getInstance().getEntity(ENTITY_NAME));
    }

    public UserInfoImpl(IEntity entity) {
        super(entity);
    }

    public String getUserId() {
        return (String) get("UserId");
    }

    public void setUserId(String value) {
        put("UserId", value);
    }

    public String getUserName() {
        return (String) get("UserName");
    }

    public void setUserName(String value) {
        put("UserName", value);
    }

    public String getPassword() {
        return (String) get("Password");
    }

    public void setPassword(String value) {
        put("Password", value);
    }

    /**
     * Returns null when no lock value is stored, so unboxing the result straight into a boolean
     * would throw.
     */
    public Boolean getLockFlag() {
        return (Boolean) get("LockFlag");
    }

    public void setLockFlag(Boolean value) {
        put("LockFlag", value);
    }

}
