/*
 * Fixed set of five parameter kinds. ServiceParamConfigBuilder looks them up by name from a param
 * element's type attribute, and the kind decides which config class validates and converts the
 * value.
 */
package com.obdenix.spirit.service.core.config;

import com.obdenix.base.enumsupport.AbstractEnumItem;

/**
 * 服务参数类型.
 */
public class ServiceParamType extends AbstractEnumItem {

	private static final long serialVersionUID = 1L;

	/** 基本类型,包括String、Integer、Long、Double、Float、Boolean、Date */
	public static final ServiceParamType PRIMITIVE_OBJECT = new ServiceParamType("PRIMITIVE_OBJECT", 1, "基本类型");
	/** 实体 */
	public static final ServiceParamType BEAN_OBJECT = new ServiceParamType("BEAN_OBJECT", 2, "实体");
	/** 实体列表 */
	public static final ServiceParamType LIST_OBJECT = new ServiceParamType("LIST_OBJECT", 3, "实体列表");
	/** 枚举 */
	public static final ServiceParamType ENUM = new ServiceParamType("ENUM", 4, "枚举");
	/** 数据字典 */
	public static final ServiceParamType DICT = new ServiceParamType("DICT", 5, "数据字典");

	/**
	 * Private, so no kinds exist beyond the constants; the info text fills both descriptive fields
	 * of the base item.
	 */
	private ServiceParamType(String name, int value, String info) {
		super(name, value, info, info);
	}
}
