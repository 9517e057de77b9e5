/*
 * Holds what a portal page needs: the layout, every available module as an attribute map keyed by
 * id, the user's active modules in order, and the top and bottom module ids. WebmoduleAware and
 * DemoWebmodule fill it by calling addModule once per module and then setting the active list.
 */
package com.obdenix.spirit.web.webmodule;

import com.obdenix.base.metadb.IMetaObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebmoduleConfig {
    private WebmoduleLayout layout;
    private List<ModuleInfo> activeModule;
    private String topModule;
    private String bottomModule;

    private Map<String,Map> allModule=new HashMap<String,Map>();


    public WebmoduleConfig(WebmoduleLayout layout){
        this.layout=layout;
        Integer.parseInt(layout.getEnumItemDisplayValue());
    }

    public WebmoduleLayout getLayout() {
        return layout;
    }

    public void setLayout(WebmoduleLayout layout) {
        this.layout = layout;
    }
    /**
     * Copies every attribute of the module into a fresh map and adds objid and the two timestamps
     * when the module is an IMetaObject. It defaults width to '100%' when the 'width' key is
     * absent or null. The map is stored under the id as a string, so a later module with the same
     * id replaces the earlier one.
     */
    public void addModule(IWebmodule info){
        Map module=new HashMap();
        module.putAll(info);
        if(info instanceof  IMetaObject){
            module.put("objid",info.getId());
            module.put("createtimestamp",info.getCreateTimestamp());
            module.put("updatetimestamp",info.getUpdateTimestamp());
        }
        if(module.get("width")==null){

            module.put("width","100%");
        }
        allModule.put(info.getId()+"",module);
    }

    public List<ModuleInfo> getActiveModule() {
        return activeModule;
    }

    public void setActiveModule(List<ModuleInfo> activeModule) {
        this.activeModule = activeModule;
    }

    public Map<String, Map> getAllModule() {
        return allModule;
    }

    public void setAllModule(Map<String, Map> allModule) {
        this.allModule = allModule;
    }

    public String getTopModule() {
        return topModule;
    }

    public void setTopModule(String topModule) {
        this.topModule = topModule;
    }

    public String getBottomModule() {
        return bottomModule;
    }

    public void setBottomModule(String bottomModule) {
        this.bottomModule = bottomModule;
    }
}
