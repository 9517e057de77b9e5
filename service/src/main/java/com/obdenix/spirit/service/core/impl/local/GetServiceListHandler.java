/*
 * Answers a service-list query by turning each entry of the shared service configuration map into
 * one record with its function code, function name and service class, all inside one success
 * response.
 */
package com.obdenix.spirit.service.core.impl.local;

import com.obdenix.base.common.BaseException;
import com.obdenix.spirit.service.core.AbstractServiceHandlerNoMetadb;
import com.obdenix.spirit.service.core.IServiceCoreRequest;
import com.obdenix.spirit.service.core.IServiceResponse;
import com.obdenix.spirit.service.core.SimpleParamObject;
import com.obdenix.spirit.service.core.SimpleServiceResponse;
import com.obdenix.spirit.service.core.config.IServiceConfigBean;

import java.util.Iterator;
import java.util.Map;

/**
 * 获取服务列表
 */
public class GetServiceListHandler extends AbstractServiceHandlerNoMetadb {

	/* (non-Javadoc)
	 * @see com.obdenix.spirit.service.core.AbstractServiceHandler#handle(com.obdenix.spirit.service.core.IServiceCoreRequest)
	 */
	@Override
	public IServiceResponse handle(IServiceCoreRequest request)
			throws BaseException {
		
		// The request is not read, and the list comes only from the map held by the local service
		// context.
		Map configMap = ServiceContextFactory.getInstance().getConfigMap();
		
		SimpleServiceResponse response = SimpleServiceResponse.createSuccessResponse("查询成功");
		
		// Rows follow the configuration map's own iteration order, and an empty map still yields a
		// success response with no records.
		Iterator iterator = configMap.entrySet().iterator();
		
		while(iterator.hasNext()){
			Map.Entry configEntry = (Map.Entry) iterator.next();
			IServiceConfigBean configBean = (IServiceConfigBean) configEntry.getValue();
			SimpleParamObject row = new SimpleParamObject();
			
			row.addParam("functioncode", configBean.getFunctionCode());
			row.addParam("functionname", configBean.getFunctionName());
			// The servicename column carries the configured service class.
			row.addParam("servicename", configBean.getServiceClass());
			
			response.addRecord(row);
		}
		
		return response;
	}

}
