/*
 * Backs the USERPROPERTY entity with a generic meta-db object. Each accessor reads or writes one
 * fixed field key through the inherited get and put. The default constructor fetches the entity
 * definition by ENTITY_NAME from the shared meta-db context.
 */
package com.obdenix.spirit.um.server.userdb;

import com.obdenix.base.metadb.IEntity;
import com.obdenix.base.metadb.MetaDBContextFactory;

/**
 * 实体USERPROPERTY
 */
public class UserPropertyImpl extends com.obdenix.base.metadb.MetaObjectImpl implements UserProperty {

    public UserPropertyImpl() {
        // Needs the meta-db context to be set up before use, because the entity definition is
        // fetched from it here.
        this(MetaDBContextFactory.getInstance().getEntity(ENTITY_NAME));
    }

    public UserPropertyImpl(IEntity entity) {
        super(entity);
    }

    public String getUserId() {
        return (String) get("UserId");
    }

    public void setUserId(String value) {
        put("UserId", value);
    }

    public String getName() {
        return (String) get("Name");
    }

    public void setName(String value) {
        put("Name", value);
    }

    public String getValue() {
        return (String) get("Value");
    }

    public void setValue(String value) {
        put("Value", value);
    }

}
