/*
 * Declares one name and value pair belonging to a user, stored in the USERPROPERTY entity and tied
 * to its user through the user id field.
 */
package com.obdenix.spirit.um.server.userdb;

import com.obdenix.base.metadb.IMetaObjectImpl;

/**
 * 实体USERPROPERTY: one named property of a user.
 */
public interface UserProperty extends IMetaObjectImpl {

    String ENTITY_NAME = "USERPROPERTY";

    String getUserId();

    void setUserId(String value);

    String getName();

    void setName(String value);

    String getValue();

    void setValue(String value);

}
