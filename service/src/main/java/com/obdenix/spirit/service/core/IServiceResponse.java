/*
 * Service call result. It combines typed parameters from IParamObject, serialisation, and a raw
 * Iterator over result records, with resetIterator to read them again. It also carries return
 * code, message, serial number and call times.
 */
package com.obdenix.spirit.service.core;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;

/**
 * 服务响应对象接口，用于获取服务调用结果；迭代器遍历结果记录.
 */
public interface IServiceResponse extends IParamObject, Serializable, Iterator
{
  /**
   * @return 服务流水号
   */
  public String getSerialNo();

  /**
   * @return 是否调用成功
   */
  public boolean isSuccess();

  /**
   * @return 返回码
   */
  public String getReturnCode();

  /**
   * @return 返回信息
   */
  public String getReturnMessage();

  /**
   * @return 记录数
   */
  public int getRecordCount();

  /**
   * 复位迭代器到起始位置
   */
  public void resetIterator();

  /**
   * Call times are plain properties with setters. SimpleServiceResponse stores them as given and
   * never sets them itself.
   */
  public Date getCallStartTime();

  public Date getCallEndTime();

  public void setCallStartTime(Date startDate);

  public void setCallEndTime(Date endDate);
}
