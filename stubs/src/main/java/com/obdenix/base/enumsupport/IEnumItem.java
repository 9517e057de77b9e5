// Stand-in for the maker's base library (com.obdenix.base.enumsupport): written from this project's callers.
package com.obdenix.base.enumsupport;

import java.io.Serializable;

/**
 * One item of a constant enumeration: a name, an integer value and a display value.
 */
public interface IEnumItem extends Serializable {
	String getEnumItemName();

	int getEnumItemValue();

	String getEnumItemDisplayValue();
}
