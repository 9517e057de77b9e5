package com.obdenix.spirit.service.core;

/**
 * Unlike IPointCut, these hooks declare no checked exceptions; only runtime exceptions can escape
 * them.
 */
public interface IServiceContextInterceptor
{
  /**
   * 拦截方法，包装在服务运行之前调用
   * 
   * @param serviceRequest
   * @throws RuntimeException
   */
  public void beforeInvoke(IServiceRequest serviceRequest);

  /**
   * 拦截方法，包装在服务运行之后调用
   * 
   * @param serviceRequest
   * @throws RuntimeException
   */
  public void afterInvoke(IServiceRequest serviceRequest, IServiceResponse serviceResponse);
}
