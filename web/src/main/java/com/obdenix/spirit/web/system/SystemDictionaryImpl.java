/*
 * A dictionary entry record over MetaObjectImpl. Each accessor reads or writes one attribute under
 * a capitalised key such as CanModify or KeyNo. The no-argument constructor resolves the entity
 * from ENTITY_NAME through the MetaDB context.
 */
package com.obdenix.spirit.web.system;

import com.obdenix.base.metadb.IEntity;
import com.obdenix.base.metadb.MetaDBContextFactory;
import com.obdenix.base.metadb.MetaObjectImpl;

public class SystemDictionaryImpl extends MetaObjectImpl implements ISystemDictionary {
	public SystemDictionaryImpl() {
		this(MetaDBContextFactory.getInstance().getEntity(ENTITY_NAME));
	}

	public SystemDictionaryImpl(IEntity entity) {
		super(entity);
	}

	public Boolean getCanmodify() {
		return (Boolean) this.get("CanModify");
	}

	public void setCanmodify(Boolean canModify) {
		this.put("CanModify", canModify);
	}

	public String getItem() {
		return (String) this.get("Item");
	}

	public void setItem(String item) {
		this.put("Item", item);
	}

	public String getKeyvalue() {
		return (String) this.get("KeyValue");
	}

	public void setKeyvalue(String keyvalue) {
		this.put("KeyValue", keyvalue);
	}

	/**
	 * The value is cast to Integer, so a stored value of another numeric type throws
	 * ClassCastException.
	 */
	public Integer getKeyno() {
		return (Integer) this.get("KeyNo");
	}

	public void setKeyno(Integer keyno) {
		this.put("KeyNo", keyno);
	}
}
