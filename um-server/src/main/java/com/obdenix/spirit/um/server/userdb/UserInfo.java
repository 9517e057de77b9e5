package com.obdenix.spirit.um.server.userdb;

import com.obdenix.base.metadb.IMetaObjectImpl;

/**
 * 实体USERINFO: a user of the user database.
 */
public interface UserInfo extends IMetaObjectImpl {

    String ENTITY_NAME = "USERINFO";

    String getUserId();

    void setUserId(String value);

    String getUserName();

    void setUserName(String value);

    /**
     * SHA-256 digest of the password, in hex.
     */
    String getPassword();

    void setPassword(String value);

    Boolean getLockFlag();

    void setLockFlag(Boolean value);

}
