package com.obdenix.ds.core.service;

/**
 * 服务响应对象接口，用于获取服务调用结果
 *
 */
@Deprecated
public interface IServiceResponse extends com.obdenix.spirit.service.core.IServiceResponse,IParamObject {
}
