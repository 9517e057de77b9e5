/*
 * Stores user settings as named attributes of a MetaObjectImpl bound to the SPRT_USERCONFIG
 * entity. Each getter casts the value stored under a key, and each setter puts its value under the
 * same key, so these key strings must match the entity's attribute names.
 */
package com.obdenix.spirit.web.userconfig;

import com.obdenix.base.enumsupport.IEnumItem;
import com.obdenix.base.metadb.IEntity;
import com.obdenix.base.metadb.MetaDBContextFactory;
import com.obdenix.base.metadb.MetaObjectImpl;

public class UserConfigImpl extends MetaObjectImpl implements IUserConfig {

    public UserConfigImpl() {
        // Looks up the entity definition by name through the metadata context factory, so that
        // factory must be initialized before the no-argument constructor runs.
        this(MetaDBContextFactory.getInstance().getEntity(IUserConfig.ENTITY_NAME));
    }
    public UserConfigImpl(IEntity def) {
        super(def);
    }

    public String getBottomModule() {
        return (String) this.get("BottomModule");
    }
    public void setBottomModule(String bottomModule) {
        this.put("BottomModule",bottomModule);
    }



    public String getTheme() {
        return (String) this.get("Theme");
    }
    public void setTheme(String theme) {
        this.put("Theme",theme);
    }


    public IEnumItem getModuleLayoutType() {
        return (IEnumItem) this.get("ModuleLayoutType");
    }
    public void setModuleLayoutType(IEnumItem moduleLayoutType) {
        this.put("ModuleLayoutType",moduleLayoutType);
    }
    public void setModuleLayoutTypeEnumValue(Integer value) {
        // Delegates to the base class to turn the integer into the enum item stored under
        // ModuleLayoutType.
        this.setEnumValue("ModuleLayoutType", value);
    }

    public String getModuleLayout() {
        return (String) this.get("ModuleLayout");
    }
    public void setModuleLayout(String moduleLayout) {
        this.put("ModuleLayout",moduleLayout);
    }

    public String getUserId() {
        return (String) this.get("UserId");
    }
    public void setUserId(String userId) {
        this.put("UserId",userId);
    }

    public String getTopModule() {
        return (String) this.get("TopModule");
    }
    public void setTopModule(String topModule) {
        this.put("TopModule",topModule);
    }
}
