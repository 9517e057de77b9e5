/*
 * Contract for an operate-right configuration record of entity SPRT_RIGHTCONFIG: key, enum type,
 * display value and owning system id.
 */
package com.obdenix.spirit.web.right;

import com.obdenix.base.enumsupport.IEnumItem;
import com.obdenix.base.metadb.IMetaObjectImpl;

public interface IRightConfig extends IMetaObjectImpl {
	static final String ENTITY_NAME = "SPRT_RIGHTCONFIG";

	public String getKey();

	public void setKey(String value);

	public IEnumItem getType();

	public void setType(IEnumItem value);

	/**
	 * Sets the type from its integer enum value instead of an IEnumItem.
	 */
	public void setTypeEnumValue(Integer value);

	public String getValue();

	public void setValue(String value);

	public String getSystemId();

	public void setSystemId(String value);
}
