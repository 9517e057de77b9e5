/*
 * Plain holder for a layout value and a list of active-module string arrays, with no logic beyond
 * its getters and setters.
 */
package com.obdenix.spirit.web.webmodule;

import java.util.List;

public class WebmoduleParam {
    private List<String[]> activeModule;
    private String layout;

    public List<String[]> getActiveModule() {
        return activeModule;
    }

    public void setActiveModule(List<String[]> activeModule) {
        this.activeModule = activeModule;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }
}
