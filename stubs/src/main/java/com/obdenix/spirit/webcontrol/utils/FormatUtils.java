// Stand-in for the maker's web control library (com.obdenix.spirit.webcontrol): written from this project's callers.
package com.obdenix.spirit.webcontrol.utils;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns a bean (or a Map) into a Map of its readable properties, and values into what a page can
 * show.
 */
public class FormatUtils {

	public static Map beanToMap(Object bean) {
		Map result = new HashMap();
		if (bean == null) {
			return result;
		}
		if (bean instanceof Map) {
			result.putAll((Map) bean);
			return result;
		}
		try {
			BeanInfo info = Introspector.getBeanInfo(bean.getClass());
			for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
				if (pd.getReadMethod() == null || "class".equals(pd.getName())) {
					continue;
				}
				result.put(pd.getName(), pd.getReadMethod().invoke(bean));
			}
		} catch (Exception e) {
			throw new RuntimeException("Cannot read the properties of " + bean.getClass().getName(), e);
		}
		return result;
	}

	/**
	 * Keeps strings, numbers, booleans and dates; anything else becomes its text.
	 */
	public static Object toDisplayValue(Object value) {
		if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
				|| value instanceof Date) {
			return value;
		}
		return String.valueOf(value);
	}
}
