// Stand-in for the maker's MetaDB library (com.obdenix.base.metadb): written from this project's callers.
package com.obdenix.base.metadb;

import com.obdenix.base.enumsupport.EnumItemContext;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the entities' object classes: a map of property values (names case-insensitive, kept
 * lower-case) plus id, timestamps and version, stored by save() and removed by delete().
 */
public class MetaObjectImpl extends HashMap<String, Object> implements IMetaObjectImpl {
	private static final long serialVersionUID = 1L;

	private final transient IEntity entity;
	private Integer id;
	private Date createTimestamp;
	private Date updateTimestamp;
	private Integer version;

	public MetaObjectImpl(IEntity entity) {
		this.entity = entity;
	}

	public IEntity getEntity() {
		return entity;
	}

	public String getEntityName() {
		return entity.getEntityName();
	}

	private static String key(Object key) {
		return key == null ? null : key.toString().toLowerCase();
	}

	@Override
	public Object get(Object key) {
		return super.get(key(key));
	}

	public Object get(IProperty property) {
		return get(property.getPropertyName());
	}

	@Override
	public Object put(String key, Object value) {
		return super.put(key(key), value);
	}

	@Override
	public void putAll(Map<? extends String, ? extends Object> values) {
		for (Map.Entry<? extends String, ? extends Object> e : values.entrySet()) {
			put(e.getKey(), e.getValue());
		}
	}

	@Override
	public boolean containsKey(Object key) {
		return super.containsKey(key(key));
	}

	@Override
	public Object remove(Object key) {
		return super.remove(key(key));
	}

	public void setEnumValue(String propertyName, Integer value) {
		IProperty property = entity.getProperty(propertyName);
		if (property == null || property.getEnumClass() == null) {
			throw new IllegalArgumentException("no enumeration property " + propertyName + " in " + getEntityName());
		}
		put(propertyName, value == null ? null
				: EnumItemContext.getInstance().getEnumItem(property.getEnumClass(), value.intValue()));
	}

	public void save() {
		MetaDBContextFactory.getInstance().save(this);
	}

	public void delete() {
		MetaDBContextFactory.getInstance().delete(this);
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Date getCreateTimestamp() {
		return createTimestamp;
	}

	public Date getUpdateTimestamp() {
		return updateTimestamp;
	}

	public Integer getVersion() {
		return version;
	}

	void setState(Date createTimestamp, Date updateTimestamp, Integer version) {
		this.createTimestamp = createTimestamp;
		this.updateTimestamp = updateTimestamp;
		this.version = version;
	}
}
