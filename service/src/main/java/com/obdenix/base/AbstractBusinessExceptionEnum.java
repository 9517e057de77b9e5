package com.obdenix.base;

import com.obdenix.base.enumsupport.AbstractEnumItem;

public abstract class AbstractBusinessExceptionEnum extends AbstractEnumItem {
	protected AbstractBusinessExceptionEnum(String enumItemName, String enumItemInfo) {
		super(enumItemName, 0, enumItemInfo, null);
	}

	/**
	 * Subclasses supply the prefixes that getEnumItemName prepends, so constructor names are only
	 * the final suffix.
	 */
	protected abstract String getProjectCode();
	protected abstract String getModuleCode();

	// The full code is the project code, then the module code, then the item's own name.
	@Override
	public String getEnumItemName() {
		return getProjectCode() + getModuleCode() + super.getEnumItemName();
	}
}
