/*
 * Represents one system configuration record as a metadata object bound to the SPRT_SYSCONFIG
 * entity, and exposes its fields through typed getters and setters. Each accessor reads or writes
 * its value under a fixed lowercase field name through the inherited get and put. Those names must
 * match the entity's field names exactly, including desciption as spelled.
 */
package com.obdenix.spirit.web.system;

import com.obdenix.base.metadb.IEntity;
import com.obdenix.base.metadb.MetaDBContextFactory;
import com.obdenix.base.metadb.MetaObjectImpl;

public class SystemConfigImpl extends MetaObjectImpl implements ISystemConfig {
    /**
     * Looks the entity up through the shared MetaDBContextFactory instance, so this constructor
     * needs that factory to be ready before any record is created.
     */
    public SystemConfigImpl() {
        this(MetaDBContextFactory.getInstance().getEntity("SPRT_SYSCONFIG"));
    }

    /**
     * Binds the record to a caller-supplied entity description instead of looking one up by name.
     */
    public SystemConfigImpl(IEntity entity) {
        super(entity);
    }

    @Override
    public String getItem() {
        // Each getter casts whatever the base object holds under the field name, so a value of
        // another type stored there fails with a ClassCastException here rather than when it was
        // put.
        return (String) get("item");
    }

    @Override
    public void setItem(String item) {
        put("item", item);
    }

    @Override
    public String getValue() {
        return (String) get("value");
    }

    @Override
    public void setValue(String value) {
        put("value", value);
    }

    @Override
    public String getSyscode() {
        return (String) get("syscode");
    }

    @Override
    public void setSyscode(String syscode) {
        put("syscode", syscode);
    }

    @Override
    public Boolean getCanmodify() {
        // Returns a Boolean rather than a boolean, so unboxing a null result in the caller throws
        // a NullPointerException.
        return (Boolean) get("canmodify");
    }

    @Override
    public void setCanmodify(Boolean canmodify) {
        put("canmodify", canmodify);
    }

    @Override
    public String getDesciption() {
        return (String) get("desciption");
    }

    @Override
    public void setDesciption(String desciption) {
        put("desciption", desciption);
    }

    @Override
    public String getValuetype() {
        return (String) get("valuetype");
    }

    @Override
    public void setValuetype(String valuetype) {
        put("valuetype", valuetype);
    }

    @Override
    public String getValuebound() {
        return (String) get("valuebound");
    }

    @Override
    public void setValuebound(String valuebound) {
        put("valuebound", valuebound);
    }

    @Override
    public Boolean getCanshow() {
        return (Boolean) get("canshow");
    }

    @Override
    public void setCanshow(Boolean canshow) {
        put("canshow", canshow);
    }

    @Override
    public String getParentclass() {
        return (String) get("parentclass");
    }

    @Override
    public void setParentclass(String parentclass) {
        put("parentclass", parentclass);
    }

    @Override
    public String getChildclass() {
        return (String) get("childclass");
    }

    @Override
    public void setChildclass(String childclass) {
        put("childclass", childclass);
    }

    @Override
    public String getKey() {
        return (String) get("key");
    }

    @Override
    public void setKey(String key) {
        put("key", key);
    }
}
