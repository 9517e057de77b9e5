package com.obdenix.spirit.service.core;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

/**
 * 参数存取对象接口，表示实现本接口的对象能够根据参数名存取对象。
 * 
 */
public interface IParamObject extends Serializable
{

	/**
	 * 获取对象.
	 * @param paramName 参数名称
	 * @return 参数对象
	 */
	public Object getObject(String paramName);

	/**
	 * 获取字符串参数. 
	 * @param paramName 参数名称
	 * @return 参数对象
	 */
	public String getString(String paramName) throws ServiceException;

	/**
	 * 获取整数参数. 
	 * @param paramName 参数名称
	 * @return 参数对象
	 */
	public Integer getInteger(String paramName) throws ServiceException;

	/**
	 * 获取浮点数参数. 
	 * @param paramName 参数名称
	 * @return 参数对象
	 */
	public Float getFloat(String paramName) throws ServiceException;

	/**
	 * 获取Double类型参数. 
	 * @param paramName 参数名称
	 * @return 参数对象
	 * @throws ServiceException 参数不存在或类型不一致时抛出
	 */
	public Double getDouble(String paramName) throws ServiceException;
	/**
	 * 获取Boolean类型参数. 
	 * @param paramName 参数名称
	 * @return 参数对象
	 * @throws ServiceException 参数不存在或类型不一致时抛出
	 */
	public Boolean getBoolean(String paramName) throws ServiceException;


	/**
	 * 判断是否存在指定名称的参数值.
	 * @param paramName 参数名称
	 * @return 是否存在
	 */
	public boolean contains(String paramName);
	
	/**
	 * 获取参数的名称.
	 * 
	 * @return 参数名称集合
	 */
	public Collection getParamNames();

	/**
	 * 获取参数值的Map.
	 * @return 参数值的Map
	 */
	public Map getValueMap();
	
}
