/*
 * Parameter holder backed by a commons-collections CaseInsensitiveMap, so "Amount" and "amount"
 * name the same entry. The typed getters share one conversion order: null or the exact type is
 * returned as is, another Number is converted, and a String is trimmed and parsed. Anything else,
 * or unparsable text, throws ServiceException "0004" with the name, wanted type and value.
 * getBoolean has no Number branch.
 */
package com.obdenix.spirit.service.core;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.collections.map.CaseInsensitiveMap;

/**
 * 功能说明:参数存取类，用于存储和取出带类型的参数；参数名不区分大小写.
 */
public class SimpleParamObject implements IParamObject {

	private static final long serialVersionUID = 1L;

	/**
	 * CaseInsensitiveMap lower-cases keys as they are stored, so getParamNames returns lower-case
	 * names. Adding a name twice in different case overwrites the first value.
	 */
	private Map valueMap = new CaseInsensitiveMap();

	/**
	 * 添加参数.
	 * @param paramName 参数名称
	 * @param value 参数值
	 */
	public void addParam(String paramName, Object value) {
		valueMap.put(paramName, value);
	}

	@Override
	public Object getObject(String paramName) {
		return valueMap.get(paramName);
	}

	@Override
	public String getString(String paramName) throws ServiceException {
		Object value = getObject(paramName);
		return value == null ? null : value.toString();
	}

	@Override
	public Integer getInteger(String paramName) throws ServiceException {
		Object value = getObject(paramName);
		if (value == null || value instanceof Integer) {
			return (Integer) value;
		}
		if (value instanceof Number) {
			// Conversion follows Number.intValue: Double 3.9 gives 3, and a Long beyond the int
			// range wraps.
			return Integer.valueOf(((Number) value).intValue());
		}
		try {
			// " 42 " gives 42 after trimming, while "4.2" throws NumberFormatException and ends in
			// the type error.
			return value instanceof String ? Integer.valueOf(((String) value).trim()) : typeError(paramName, "Integer", value);
		} catch (NumberFormatException e) {
			return typeError(paramName, "Integer", value);
		}
	}

	@Override
	public Float getFloat(String paramName) throws ServiceException {
		Object value = getObject(paramName);
		if (value == null || value instanceof Float) {
			return (Float) value;
		}
		if (value instanceof Number) {
			return Float.valueOf(((Number) value).floatValue());
		}
		try {
			return value instanceof String ? Float.valueOf(((String) value).trim()) : typeError(paramName, "Float", value);
		} catch (NumberFormatException e) {
			return typeError(paramName, "Float", value);
		}
	}

	@Override
	public Double getDouble(String paramName) throws ServiceException {
		Object value = getObject(paramName);
		if (value == null || value instanceof Double) {
			return (Double) value;
		}
		if (value instanceof Number) {
			return Double.valueOf(((Number) value).doubleValue());
		}
		try {
			return value instanceof String ? Double.valueOf(((String) value).trim()) : typeError(paramName, "Double", value);
		} catch (NumberFormatException e) {
			return typeError(paramName, "Double", value);
		}
	}

	@Override
	public Boolean getBoolean(String paramName) throws ServiceException {
		Object value = getObject(paramName);
		if (value == null || value instanceof Boolean) {
			return (Boolean) value;
		}
		// Boolean.valueOf yields true only for "true" in any case. Any other text, such as "yes",
		// gives false rather than an error.
		return value instanceof String ? Boolean.valueOf(((String) value).trim()) : typeError(paramName, "Boolean", value);
	}

	/**
	 * The generic return type lets the call stand where any return type is expected; it always
	 * throws, so it never returns.
	 */
	private static <T> T typeError(String paramName, String type, Object value) {
		throw new ServiceException("0004", new Object[] { paramName, type, value });
	}

	@Override
	public boolean contains(String paramName) {
		return valueMap.containsKey(paramName);
	}

	@Override
	public Collection getParamNames() {
		// Key set view of the live map, holding lower-case names.
		return valueMap.keySet();
	}

	@Override
	public Map getValueMap() {
		// Returns the backing map itself, so changes made to it change this object's parameters.
		return valueMap;
	}

	@Override
	public String toString() {
		return valueMap.toString();
	}
}
