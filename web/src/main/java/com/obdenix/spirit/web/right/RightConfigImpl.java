/*
 * Map-backed IRightConfig implementation. Each accessor reads or writes the inherited field of the
 * same name ("Key", "Type", "Value", "SystemId") through get and put, casting on read.
 */
package com.obdenix.spirit.web.right;

import com.obdenix.base.enumsupport.IEnumItem;
import com.obdenix.base.metadb.IEntity;
import com.obdenix.base.metadb.MetaDBContextFactory;
import com.obdenix.base.metadb.MetaObjectImpl;

public class RightConfigImpl extends MetaObjectImpl implements IRightConfig {
	public RightConfigImpl() {
		// The no-argument constructor binds to the entity registered as SPRT_RIGHTCONFIG in the
		// meta DB context.
		this(MetaDBContextFactory.getInstance().getEntity(IRightConfig.ENTITY_NAME));
	}

	public RightConfigImpl(IEntity entity) {
	 super(entity);
	}
	 
   public String getKey(){
		return (String)get("Key");
	}

	public void setKey(String value){
		put("Key",value);
	}

	public IEnumItem getType(){
		return (IEnumItem)get("Type");
	}

	public void setType(IEnumItem value){
		put("Type",value);
	}

	public void setTypeEnumValue(Integer value){
		// Uses setEnumValue rather than put, so the integer is handled by the superclass's enum
		// logic for "Type".
		this.setEnumValue("Type",value);
	}

	public String getValue(){
		return (String)get("Value");
	}

	public void setValue(String value){
		put("Value",value);
	}

	public String getSystemId(){
		return (String)get("SystemId");
	}

	public void setSystemId(String value){
		put("SystemId",value);
	}

}
