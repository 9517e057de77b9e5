package com.obdenix.ds.core.service;

/**
 * 集成了枚举读取功能的服务请求对象，适用于Service核心包内部service.
 */
@Deprecated
public interface IServiceCoreRequest extends com.obdenix.spirit.service.core.IServiceCoreRequest,IServiceRequest{
}
