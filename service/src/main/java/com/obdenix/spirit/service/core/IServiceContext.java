package com.obdenix.spirit.service.core;

import java.io.Serializable;

/**
 * 服务上下文接口，用于发起服务请求
 * 
 */
public interface IServiceContext extends Serializable
{

  /**
   * 调用service服务.
   * 
   * @param request 服务请求对象
   * @return 服务响应对象
   */
  public IServiceResponse handleService(IServiceRequest request) throws ServiceException;
}
