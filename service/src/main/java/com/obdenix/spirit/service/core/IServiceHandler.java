package com.obdenix.spirit.service.core;

import com.obdenix.base.common.BaseException;

import java.io.Serializable;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 服务模块接口
 * 
 */
public interface IServiceHandler extends Serializable
{

  /**
   * @param request 服务请求
   * @return 服务响应
   */
  public IServiceResponse handle(IServiceCoreRequest request) throws BaseException;

  /**
   * 注入日志记录对象的引用，如无记录日志要求，可以不实现改方法。
   * 
   * @param logger 日志记录对象
   */
  public void setLogger(Logger logger);

  /**
   * 注入参数对象的引用，如无参数化要求，可以不实现改方法。
   * 
   * @param params 参数对象
   */
  public void setParams(Properties params);
}
