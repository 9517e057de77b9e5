/*
 * Supplies a fixed sample portal: all active DEFAULT modules in the 7:3 layout, with modules '1'
 * and '2' shown at 50% width and 200px height. Saving only prints to standard output, and
 * recovering does nothing.
 */
package com.obdenix.spirit.web.webmodule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class DemoWebmodule implements IWebmoduleAware {
    @Override
    public WebmoduleConfig initWebmodule(HttpServletRequest request) {
        WebmoduleConfig config=new WebmoduleConfig(WebmoduleLayout.COL_7_3);
        List<IWebmodule> infos=WebmoduleContext.getInstance().getWebmoduleList("DEFAULT");
        for(int i=0;i<infos.size();i++){
            config.addModule(infos.get(i));
        }
        List<ModuleInfo> activeModule=new  ArrayList<ModuleInfo>();
        activeModule.add(new ModuleInfo("1","50%","200px"));
        activeModule.add(new ModuleInfo("2","50%","200px"));
        config.setActiveModule(activeModule);
        return config;
    }

    @Override
    public void saveWebmodule(Map param, Map<String, String>[] activeModule,Integer topModule,Integer bottomModule,HttpServletRequest request) {
        System.out.print("1");
    }

    @Override
    public void recoverWebmodule(HttpServletRequest request) {

    }
}
