/*
 * Enumeration of the four right kinds. Their values 1 to 4 are the type codes RightContext filters
 * SPRT_RIGHTCONFIG rows by (type=1, type=2, type in(3,4)).
 */
package com.obdenix.spirit.web.right;

import com.obdenix.base.enumsupport.AbstractEnumItem;

/**
 * @description: 权限类型
 */

public class RightType extends AbstractEnumItem {
    public static final RightType MENU = new RightType("menu", 1, "菜单权限", null);
    public static final RightType MENU_OTHER = new RightType("othermenu", 2, "外部菜单权限", null);
    public static final RightType OPERATE = new RightType("operate", 3, "操作权限", null);
    public static final RightType OPERATE_OTHER = new RightType("otheroperate", 4, "外部操作权限", null);

    protected RightType(String name, int value, String title, String remark) {
        super(name, value, title, remark);
    }
}
