/*
 * Implements the TESTTABLE accessors by storing each field in the inherited generic store under a
 * string key and casting the value on the way out.
 */
package com.obdenix.spirit.um.server.userdb;

import com.obdenix.base.metadb.IEntity;
import com.obdenix.base.metadb.MetaDBContextFactory;

/**
 * 实体TESTTABLE
 */
public class TestTableImpl extends com.obdenix.base.metadb.MetaObjectImpl implements TestTable {
    /**
     * Looks the entity definition up by ENTITY_NAME through the shared context factory.
     */
    public TestTableImpl() {
        this(MetaDBContextFactory.getInstance().getEntity(ENTITY_NAME));
    }

    public TestTableImpl(IEntity entity) {
        super(entity);
    }

    public java.util.Date getDateField() {
        // The cast throws ClassCastException if a non-Date value was stored under this key.
        return (java.util.Date) get("dateField");
    }

    public void setDateField(java.util.Date value) {
        put("dateField", value);
    }

    public String getStringField() {
        return (String) get("StringField");
    }

    public void setStringField(String value) {
        put("StringField", value);
    }

}
