package com.obdenix.spirit.service.core.config;

import com.obdenix.spirit.service.core.ServiceException;

import java.io.Serializable;

/**
 * Describes one service parameter. It extends Serializable, so every implementation and its fields
 * must be serializable.
 */
public interface IServiceParamConfig extends Serializable {
	/**
	 * 不可空参数(对APP接口说明使用).
	 * 
	 * @return boolean
	 */
	boolean isNotNull();

	/**
	 * 获取参数名称(对APP接口说明使用).
	 * 
	 * @return String
	 */
	String getParamName();

	/**
	 * 参数类型.<br/>
	 * <li>ServiceParamType.PRIMITIVE_OBJECT表示基本类型,包括String、Integer、Long、Double、Float<br/>
	 * <li>ServiceParamType.BEAN_OBJECT表示一个实体<br/>
	 * <li>ServiceParamType.LIST_OBJECT表示一个实体列表,列表中的实体类型为Map类型<br/>
	 * <li>完整的类型为以上类型的组合及嵌套.<br>
	 * 
	 * @return ServiceParamType
	 */
	ServiceParamType getParamType();

	/**
	 * 参数具体信息描述(用于后续接口说明使用).<br/>
	 * <li>ServiceParamType.PRIMITIVE_OBJECT，参数信息中描述类型，如String,以及长度。<br/>
	 * <li>ServiceParamType.BEAN_OBJECT，参数信息中描述实体所在文件,如User。<br/>
	 * <li>ServiceParamType.LIST_OBJECT，参数信息暂不描述List对应实体.<br/>
	 * <li>完整的类型为以上类型的组合及嵌套.<br>
	 * 
	 * @return String
	 */
	String getInfo();

	/**
	 * 注释.
	 * 
	 * @return String
	 */
	String getComment();

	boolean isKeyFlag();

	boolean isBodyFlag();

	/**
	 * Throws ServiceException when the given value is rejected for this parameter.
	 */
	void checkParamValue(Object value) throws ServiceException;

	Object getTargetValueObject(Object value);

	String convertTargetValueToString(Object sourceValue);
}
