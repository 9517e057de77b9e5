package com.obdenix.spirit.service.core;

import com.obdenix.base.enumsupport.IEnumItem;

/**
 * 集成了枚举读取功能的服务请求对象，适用于Service核心包内部service.
 * 
 */
public interface IServiceCoreRequest extends IServiceRequest
{
  /**
   * 获取一个枚举对象
   * 
   * @param key 枚举名称,如DSEnumUtil.FUNDTYPE
   * @return 枚举对象
   */
  public IEnumItem getEnumItem(String key) throws ServiceException;
}
