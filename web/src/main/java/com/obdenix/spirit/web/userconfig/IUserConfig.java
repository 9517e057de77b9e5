/*
 * Defines the per-user settings record kept in the SPRT_USERCONFIG entity. It holds the chosen
 * theme, the layout type, the serialized list of active modules, and the top and bottom module
 * ids.
 */
package com.obdenix.spirit.web.userconfig;

import com.obdenix.base.enumsupport.IEnumItem;
import com.obdenix.base.metadb.IMetaObjectImpl;

/**
 * 用户配置信息接口
 *
 */
public interface IUserConfig extends IMetaObjectImpl {
    public static final String ENTITY_NAME = "SPRT_USERCONFIG";

    public String getBottomModule();
    public void setBottomModule(String bottomModule);
    public String getTheme();
    public void setTheme(String theme);
    public IEnumItem getModuleLayoutType();
    public void setModuleLayoutType(IEnumItem moduleLayoutType);
    /**
     * Sets the layout type from its integer value instead of from an enum item instance.
     */
    public void setModuleLayoutTypeEnumValue(Integer value);
    public String getModuleLayout();
    public void setModuleLayout(String moduleLayout);
    public String getUserId();
    public void setUserId(String userId);
    public String getTopModule();
    public void setTopModule(String topModule);
}
