/*
 * Enum items for portal column layouts: no columns, 3:7, 7:3 and 5:5. Each item has a code, an
 * integer ordinal, a ratio as its display value, and a description. The COL_1_1 field carries the
 * code 'COL_5_5'.
 */
package com.obdenix.spirit.web.webmodule;

import com.obdenix.base.enumsupport.AbstractEnumItem;

public class WebmoduleLayout extends AbstractEnumItem{
    /**
     * 无分栏
     */
    public static final WebmoduleLayout NOCOL = new WebmoduleLayout("NOCOL", -1,"1","1");
    /**
     * 3:7分栏
     */
    public static final WebmoduleLayout COL_3_7 = new WebmoduleLayout("COL_3_7", 0,"3:7","2");
    /**
     * 7:3分栏
     */
    public static final WebmoduleLayout COL_7_3 = new WebmoduleLayout("COL_7_3", 1,"7:3","2");
    /**
     * 1:1分栏
     */
    public static final WebmoduleLayout COL_1_1 = new WebmoduleLayout("COL_5_5", 2,"5:5","2");

    protected WebmoduleLayout(String code, int ordinal, String displayValue, String description) {
        super(code, ordinal, displayValue, description);
    }
}
