/*
 * Describes the parameters of one configured service. It looks the function code up in the shared
 * configuration map and emits one record per request parameter or per response field, depending on
 * the isrequest flag.
 */
package com.obdenix.spirit.service.core.impl.local;

import com.obdenix.base.common.BaseException;
import com.obdenix.spirit.service.core.AbstractServiceHandlerNoMetadb;
import com.obdenix.spirit.service.core.IServiceCoreRequest;
import com.obdenix.spirit.service.core.IServiceResponse;
import com.obdenix.spirit.service.core.SimpleParamObject;
import com.obdenix.spirit.service.core.SimpleServiceResponse;
import com.obdenix.spirit.service.core.config.IServiceConfigBean;
import com.obdenix.spirit.service.core.config.IServiceParamConfig;

/**
 * get service param handler
 */
public class GetServiceParamHandler extends AbstractServiceHandlerNoMetadb{

	/* (non-Javadoc)
	 * @see com.obdenix.spirit.service.core.AbstractServiceHandler#handle(com.obdenix.spirit.service.core.IServiceCoreRequest)
	 */
	@Override
	public IServiceResponse handle(IServiceCoreRequest request)
			throws BaseException {
		String functionCode = request.getString("functioncode");
		boolean isRequest = request.getBoolean("isrequest").booleanValue();
		
		IServiceConfigBean configBean = ServiceContextFactory.getInstance().getConfigMap().get(functionCode);
		// An unknown function code ends here with a failure response coded 99999999 that names the
		// code, and no records are produced.
		if(configBean == null){
			return SimpleServiceResponse.createFailResponse("99999999", "不存在服务["+functionCode+"]");
		}
		
		SimpleServiceResponse response = SimpleServiceResponse.createSuccessResponse("查询成功");

		// When isrequest is true the input parameter configs are listed, and when it is false the
		// response configs are, so isrequest=false lists what the service returns.
		IServiceParamConfig[] params = isRequest ?  configBean.getParamConfigs() : configBean.getResponseConfigs();
		
		for (int i = 0; i < params.length; i++) {
			IServiceParamConfig paramConfig = params[i];
			SimpleParamObject row = new SimpleParamObject();
			
			response.addRecord(row);
			
			row.addParam("paramname", paramConfig.getParamName());
			// The type is reported by its enum item name, not by the type object.
			row.addParam("paramtype", paramConfig.getParamType().getEnumItemName());
			row.addParam("info", paramConfig.getInfo());
			row.addParam("comment", paramConfig.getComment());
			row.addParam("isnotnull", paramConfig.isNotNull());
			row.addParam("isbodyflag", paramConfig.isBodyFlag());
		}
		
		return response;
	}

}
