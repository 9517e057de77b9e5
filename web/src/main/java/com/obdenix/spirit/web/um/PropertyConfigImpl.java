/*
 * Implements the property-definition accessors over MetaObjectImpl, mapping them to the
 * PropertyName, PropertyType and PropertyValue attributes. The no-argument constructor resolves
 * the entity from ENTITY_NAME through the MetaDB context, and the other takes an entity directly.
 */
package com.obdenix.spirit.web.um;

import com.obdenix.base.metadb.IEntity;
import com.obdenix.base.metadb.MetaDBContextFactory;
import com.obdenix.base.metadb.MetaObjectImpl;

public class PropertyConfigImpl extends MetaObjectImpl implements IPropertyConfig {
	public PropertyConfigImpl() {
		this(MetaDBContextFactory.getInstance().getEntity(ENTITY_NAME));
	}

	public PropertyConfigImpl(IEntity entity) {
		super(entity);
	}

	public String getPropertyname() {
		return (String) this.get("PropertyName");
	}

	public void setPropertyname(String propertyname) {
		this.put("PropertyName", propertyname);
	}

	public String getPropertytype() {
		return (String) this.get("PropertyType");
	}

	public void setPropertytype(String propertytype) {
		this.put("PropertyType", propertytype);
	}

	/**
	 * Returns the stored string unsplit; any parsing into values is left to callers.
	 */
	public String getPropertyvalue() {
		return (String) this.get("PropertyValue");
	}

	public void setPropertyvalue(String propertyvalue) {
		this.put("PropertyValue", propertyvalue);
	}
}
