/*
 * Typed view of the TESTTABLE entity with one date field and one string field; ENTITY_NAME is the
 * name the entity is looked up by.
 */
package com.obdenix.spirit.um.server.userdb;

import com.obdenix.base.metadb.IMetaObjectImpl;

/**
 * 实体TESTTABLE
 */
public interface TestTable extends IMetaObjectImpl {
    String ENTITY_NAME = "TESTTABLE";

    java.util.Date getDateField();

    void setDateField(java.util.Date value);

    String getStringField();

    void setStringField(String value);

}
