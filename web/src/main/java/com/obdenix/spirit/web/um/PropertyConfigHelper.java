/*
 * A plain page-side holder for one property definition. It holds the value as an array of strings,
 * where IPropertyConfig holds a single string.
 */
package com.obdenix.spirit.web.um;

/**
 * 用户属性配置的页面对象
 */
public class PropertyConfigHelper {
	private Integer propertyID;
	private String propertyName;
	private String propertyType;
	/**
	 * The array is stored and returned as given, without a copy, so a change made through one
	 * reference shows through the other.
	 */
	private String[] propertyValue;

	public Integer getPropertyID() {
		return propertyID;
	}

	public void setPropertyID(Integer propertyID) {
		this.propertyID = propertyID;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getPropertyType() {
		return propertyType;
	}

	public void setPropertyType(String propertyType) {
		this.propertyType = propertyType;
	}

	public String[] getPropertyValue() {
		return propertyValue;
	}

	public void setPropertyValue(String[] propertyValue) {
		this.propertyValue = propertyValue;
	}
}
