package com.obdenix.ds.core.service;

import com.obdenix.base.common.BaseException;

import java.io.Serializable;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 服务模块接口
 *
 */
@Deprecated
public interface IServiceHandler extends Serializable {

	/**
	 * @param request 服务请求
	 * @return 服务响应
	 */
	public IServiceResponse handle(IServiceCoreRequest request) throws BaseException;

	/**
	 * 注入日志记录对象的引用.
	 * @param logger
	 */
	public void setLogger(Logger logger);

	/**
	 * 注入参数对象的引用
	 */
	public void setParams(Properties params);
}
