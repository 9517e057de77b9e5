package com.obdenix.spirit.service.core;

import java.io.Serializable;
import java.util.Iterator;

/**
 * 服务请求对象接口，用于传递服务请求对象
 * 
 */
public interface IServiceRequest extends IParamObject, Serializable, Iterator
{
  /**
   * 获取Service功能编号
   * 
   * @return 服务功能编号
   */
  public String getFunctionCode();

  /**
   * 获取请求的记录数.
   * 
   * @return 记录数
   */
  public int getRecordCount();

  /**
   * 复位迭代器到起始位置
   */
  public void resetIterator();

}
