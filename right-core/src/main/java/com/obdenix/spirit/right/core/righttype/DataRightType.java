/*
 * Right types for data operations: READ, ADD, UPDATE and DELETE hold the distinct bits 0x1, 0x2,
 * 0x4 and 0x8, so a mix such as READ with UPDATE fits one integer as 0x1|0x4 = 5.
 */
package com.obdenix.spirit.right.core.righttype;

import com.obdenix.base.enumsupport.AbstractEnumItem;
import com.obdenix.spirit.right.core.IRightType;

public final class DataRightType extends AbstractEnumItem implements IRightType {
	public static final DataRightType READ = new DataRightType("READ", 0x1, "读取",null); 
	public static final DataRightType ADD = new DataRightType("ADD", 0x2, "添加",null); 
	public static final DataRightType UPDATE = new DataRightType("UPDATE", 0x4, "更新",null); 
	public static final DataRightType DELETE = new DataRightType("DELETE", 0x8, "删除",null); 
 
	protected DataRightType(String enumItemName, int enumItemValue,
			String enumItemInfo, String enumItemDisplayValue) {
		super(enumItemName, enumItemValue, enumItemInfo, enumItemDisplayValue);
	}
}
