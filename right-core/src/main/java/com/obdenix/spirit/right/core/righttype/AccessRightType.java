/*
 * Right type with a single item, ACCESS (bit 0x1), for plain access grants; as an IRightType it
 * can be passed to the checker and updater methods.
 */
package com.obdenix.spirit.right.core.righttype;

import com.obdenix.base.enumsupport.AbstractEnumItem;
import com.obdenix.spirit.right.core.IRightType;

public final class AccessRightType extends AbstractEnumItem implements IRightType {

	public static final AccessRightType ACCESS = new AccessRightType("ACCESS",0x1,"授权",null); 
	 
	protected AccessRightType(String enumItemName, int enumItemValue,
			String enumItemInfo, String enumItemDisplayValue) {
		super(enumItemName, enumItemValue, enumItemInfo, enumItemDisplayValue);
	}
}
