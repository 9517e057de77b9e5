/*
 * Enum items for a module's state. ACTIVE has code '1' and NONACTIVE has code '0', and module
 * listing queries filter on the string '1'.
 */
package com.obdenix.spirit.web.webmodule;

import com.obdenix.base.enumsupport.AbstractEnumItem;

public class WebModuleState extends AbstractEnumItem {
    /**
     * 激活
     */
    public static final WebModuleState ACTIVE = new WebModuleState("1", 1,"激活",null);
    /**
     * 未激活
     */
    public static final WebModuleState NONACTIVE = new WebModuleState("0", 0,"未激活",null);

    protected WebModuleState(String code, int ordinal, String displayValue, String description) {
        super(code, ordinal, displayValue, description);
    }
}
