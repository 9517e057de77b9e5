/*
 * Backs IWebmodule with a MetaObjectImpl bound to the SPRT_WEBMODULE entity. Each getter casts the
 * value stored under a capitalized attribute name, and each setter puts its value under the same
 * name, so these names must match the entity definition.
 */
package com.obdenix.spirit.web.webmodule;

import com.obdenix.base.enumsupport.IEnumItem;
import com.obdenix.base.metadb.IEntity;
import com.obdenix.base.metadb.MetaDBContextFactory;
import com.obdenix.base.metadb.MetaObjectImpl;

public class WebmoduleImpl extends MetaObjectImpl implements IWebmodule {

    public WebmoduleImpl(){

        // Fetches the entity definition from the metadata context factory, which must be ready
        // before a module is created with no arguments.
        this(MetaDBContextFactory.getInstance().getEntity(ENTITY_NAME));
    }

    public WebmoduleImpl(IEntity entity){
        super(entity);
    }


    public String getUrl() {
        // Url is the value that WebmoduleContext.getWebmoduleAjax returns to the client as url.
        return (String)get("Url");
    }
    public void setUrl(String url) {
        put("Url",url);
    }



    public String getName() {
        return (String)get("Name");
    }
    public void setName(String name) {
        put("Name",name);
    }



    public IEnumItem getState() {
        return (IEnumItem)get("State");
    }
    public void setState(IEnumItem state) {
        put("State",state);
    }
    public void setStateEnumValue(Integer value) {
        // Lets the base class convert the integer into the matching state enum item.
        this.setEnumValue("State", value);
    }



    public String getIconClass() {
        return (String)get("IconClass");
    }
    public void setIconClass(String iconClass) {
        put("IconClass",iconClass);
    }



    public String getHeight() {
        return (String)get("Height");
    }
    public void setHeight(String height) {
        put("Height",height);
    }



    public Integer getOrd() {
        // Ord is cast to Integer, so the stored value must be an Integer or null.
        return (Integer)get("Ord");
    }
    public void setOrd(Integer ord) {
        put("Ord",ord);
    }



    public String getWidth() {
        return (String)get("Width");
    }
    public void setWidth(String width) {
        put("Width",width);
    }



    public String getSysCode() {
        return (String)get("SysCode");
    }
    public void setSysCode(String sysCode) {
        put("SysCode",sysCode);
    }



    public String getOperate() {
        return (String)get("Operate");
    }
    public void setOperate(String operate) {
        put("Operate",operate);
    }



    public String getDescription() {
        return (String)get("Description");
    }
    public void setDescription(String description) {
        put("Description",description);
    }



    public String getConfigFunction() {
        return (String)get("ConfigFunction");
    }
    public void setConfigFunction(String configFunction) {
        put("ConfigFunction",configFunction);
    }

}
