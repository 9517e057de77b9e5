package com.obdenix.ds.core.service;

/**
 * 服务请求对象接口，用于传递服务请求对象
 *
 */
@Deprecated
public interface IServiceRequest extends com.obdenix.spirit.service.core.IServiceRequest,IParamObject {
}
