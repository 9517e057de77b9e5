// Stand-in for the maker's base library (com.obdenix.base.enumsupport): written from this project's callers.
package com.obdenix.base.enumsupport;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds enumeration items by enumeration class (or class name) and by value or name, reading the
 * public static fields of the class. An unknown value or name gives null.
 */
public class EnumItemContext {
	private static final EnumItemContext INSTANCE = new EnumItemContext();

	public static EnumItemContext getInstance() {
		return INSTANCE;
	}

	private static List<IEnumItem> getEnumItems(Class<?> enumClass) {
		List<IEnumItem> items = new ArrayList<IEnumItem>();
		for (Field field : enumClass.getFields()) {
			if (Modifier.isStatic(field.getModifiers()) && IEnumItem.class.isAssignableFrom(field.getType())) {
				try {
					items.add((IEnumItem) field.get(null));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return items;
	}

	@SuppressWarnings("unchecked")
	public <T extends IEnumItem> T getEnumItem(Class<T> enumClass, int value) {
		for (IEnumItem item : getEnumItems(enumClass)) {
			if (item.getEnumItemValue() == value) {
				return (T) item;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public <T extends IEnumItem> T getEnumItem(Class<T> enumClass, String name) {
		for (IEnumItem item : getEnumItems(enumClass)) {
			if (item.getEnumItemName() != null && item.getEnumItemName().equalsIgnoreCase(name)) {
				return (T) item;
			}
		}
		return null;
	}

	public IEnumItem getEnumItem(String enumClassName, int value) {
		return getEnumItem(load(enumClassName), value);
	}

	public IEnumItem getEnumItem(String enumClassName, String name) {
		return getEnumItem(load(enumClassName), name);
	}

	@SuppressWarnings("unchecked")
	private static Class<IEnumItem> load(String className) {
		try {
			return (Class<IEnumItem>) Class.forName(className, true, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("no enumeration class " + className, e);
		}
	}
}
