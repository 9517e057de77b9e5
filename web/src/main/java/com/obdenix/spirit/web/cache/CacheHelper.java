/*
 * Plain bean holding four string values (catalog name, catalog key, entity info and entity name),
 * each with a getter and setter that store and return the value unchanged, with no validation or
 * defaults.
 */
package com.obdenix.spirit.web.cache;

public class CacheHelper {
	private String catalogName;
	private String catalogKey;
	private String entityInfo;
	private String entityName;

	public String getCatalogKey() {
		return catalogKey;
	}
	public String getCatalogName() {
		return catalogName;
	}
	public String getEntityInfo() {
		return entityInfo;
	}
	public String getEntityName() {
		return entityName;
	}

	public void setCatalogName(String catalogName) {
		this.catalogName = catalogName;
	}
	public void setEntityInfo(String entityInfo) {
		this.entityInfo = entityInfo;
	}
	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}
	public void setCatalogKey(String catalogKey) {
		this.catalogKey = catalogKey;
	}
}
