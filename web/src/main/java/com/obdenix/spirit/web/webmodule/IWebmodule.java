/*
 * Declares the SPRT_WEBMODULE record that describes one portal module. It covers the module's URL,
 * name, icon class, default size, sort order, owning system code, state, operation text,
 * description and configuration function.
 */
package com.obdenix.spirit.web.webmodule;

import com.obdenix.base.enumsupport.IEnumItem;
import com.obdenix.base.metadb.IMetaObjectImpl;

/**
 * 模块配置信息接口
 *
 */
public interface IWebmodule extends IMetaObjectImpl {

    public static final String ENTITY_NAME = "SPRT_WEBMODULE";

    public String getUrl() ;
    public void setUrl(String url);

    public String getName();
    public void setName(String name);

    public IEnumItem getState();
    public void setState(IEnumItem state);
    /**
     * Sets State from its integer value; WebmoduleContext lists only modules whose state is '1',
     * which is the code of WebModuleState.ACTIVE.
     */
    public void setStateEnumValue(Integer enumValue);

    public String getIconClass();
    public void setIconClass(String iconClass);

    public String getHeight();
    public void setHeight(String height);

    /**
     * Ord is the sort key used by WebmoduleContext.getWebmoduleList.
     */
    public Integer getOrd();
    public void setOrd(Integer ord);

    public String getWidth();
    public void setWidth(String width);

    public String getSysCode();
    public void setSysCode(String sysCode);

    public String getOperate();
    public void setOperate(String operate);

    public String getDescription();
    public void setDescription(String description);

    public String getConfigFunction();
    public void setConfigFunction(String configFunction);
}
