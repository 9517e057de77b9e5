package com.obdenix.ds.core.service;

/**
 * 服务上下文接口，用于发起服务请求
 *
 */
@Deprecated
public interface IServiceContext {

	/**
	 * 调用service服务.
	 * @param request
	 * @return
	 */
	public IServiceResponse handleService(IServiceRequest request);
}
