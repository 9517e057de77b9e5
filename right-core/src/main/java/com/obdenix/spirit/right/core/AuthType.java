/*
 * Enum items for the two ways a right definition describes its scope: by object keys (value 1) or
 * by a filter expression (value 2).
 */
package com.obdenix.spirit.right.core;

import com.obdenix.base.enumsupport.AbstractEnumItem;

public final class AuthType extends AbstractEnumItem{
	
	//以对象标识描述权限范围。
	public static final AuthType OBJECT_KEY = new AuthType("key",1,"对象标识方式",null);
	
	//以对象过滤条件描述权限范围。
	public static final AuthType OBJECT_FILTER = new AuthType("filter",2,"对象过滤方式",null);
	
	protected AuthType(String enumItemName, int enumItemValue, String enumItemInfo,
			String enumItemDisplayValue) {
		super(enumItemName, enumItemValue, enumItemInfo, enumItemDisplayValue);
	}

}
