// Stand-in for the maker's base library (com.obdenix.base.enumsupport): written from this project's callers.
package com.obdenix.base.enumsupport;

/**
 * Base of the enumerations kept as public static fields of their class; EnumItemContext finds them.
 */
public abstract class AbstractEnumItem implements IEnumItem {
	private final String enumItemName;
	private final int enumItemValue;
	private final String enumItemDisplayValue;

	protected AbstractEnumItem(String enumItemName, int enumItemValue, String enumItemInfo,
			String enumItemDisplayValue) {
		this.enumItemName = enumItemName;
		this.enumItemValue = enumItemValue;
		this.enumItemDisplayValue = enumItemDisplayValue;
	}

	public String getEnumItemName() {
		return enumItemName;
	}

	public int getEnumItemValue() {
		return enumItemValue;
	}

	public String getEnumItemDisplayValue() {
		return enumItemDisplayValue;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((IEnumItem) o).getEnumItemValue() == enumItemValue
				&& String.valueOf(enumItemName).equals(((IEnumItem) o).getEnumItemName());
	}

	@Override
	public int hashCode() {
		return getClass().hashCode() * 31 + enumItemValue;
	}

	@Override
	public String toString() {
		return enumItemName;
	}
}
