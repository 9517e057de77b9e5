package com.obdenix.spirit.service.core;

import com.obdenix.base.common.BaseException;

/**
 * 切入点接口
 * 
 */
public interface IPointCut
{
  /**
   * beforeCall
   * @param request
   * @throw Throwable 异常信息
   */
  public void beforeCall(IServiceRequest request) throws Throwable;
  
  /**
   * afterCall
   * @param request
   * @param response
   * @throw Throwable 异常信息
   */
  public void afterCall(IServiceRequest request, IServiceResponse response) throws Throwable;
  
  /**
   * afterThrowing
   * @param request
   * @param e
   */
  public void afterThrowing(IServiceRequest request, BaseException e) throws Throwable;
}
