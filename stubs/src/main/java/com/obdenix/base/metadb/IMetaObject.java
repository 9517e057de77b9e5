// Stand-in for the maker's MetaDB library (com.obdenix.base.metadb): written from this project's callers.
package com.obdenix.base.metadb;

import java.util.Date;
import java.util.Map;

/**
 * One row of an entity, as a map from property name (case ignored, kept lower-case) to value.
 * The id (column objid), timestamps and version are kept beside the map.
 */
public interface IMetaObject extends Map<String, Object> {
	IEntity getEntity();

	String getEntityName();

	Object get(IProperty property);

	Integer getId();

	Date getCreateTimestamp();

	Date getUpdateTimestamp();

	Integer getVersion();
}
