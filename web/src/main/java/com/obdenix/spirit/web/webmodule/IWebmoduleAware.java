/*
 * Contract for loading, saving and resetting a user's module layout for a request; WebmoduleAware
 * and DemoWebmodule implement it.
 */
package com.obdenix.spirit.web.webmodule;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface IWebmoduleAware {
    public WebmoduleConfig initWebmodule(HttpServletRequest request);
    public void saveWebmodule(Map param,Map<String, String>[] activeModule,Integer topModule,Integer bottomModule,HttpServletRequest request);
    public void recoverWebmodule(HttpServletRequest request);

}
