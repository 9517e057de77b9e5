package com.obdenix.spirit.right.core;

import com.obdenix.base.enumsupport.IEnumItem;

/**
 * 权限类型枚举，用于描述权限标识下的权限范围。
 */
public interface IRightType extends IEnumItem{

}
