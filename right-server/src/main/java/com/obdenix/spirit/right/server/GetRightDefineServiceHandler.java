/*
 * Returns the details of one right definition found by its key. A missing key gives a fail
 * response with code 0003; otherwise a success response carries the key, name, auth type and
 * filter string as parameters.
 */
package com.obdenix.spirit.right.server;

import com.obdenix.base.common.BaseException;
import com.obdenix.ds.core.service.AbstractServiceHandler;
import com.obdenix.ds.core.service.IServiceCoreRequest;
import com.obdenix.ds.core.service.IServiceResponse;
import com.obdenix.ds.core.service.SimpleServiceResponse;
import com.obdenix.spirit.right.server.entity.IRightDefine;

/**
 * 根据rightDefineKey获得对应的权限定义详情
 * 
 *
 */
public class GetRightDefineServiceHandler extends AbstractServiceHandler {

	@Override
	public IServiceResponse handle(IServiceCoreRequest request)
			throws BaseException {
		// The key is trimmed, so surrounding spaces do not change the lookup.
		String rightDefineKey = request.getString("rightdefinekey").trim();

		IRightDefine rightDefine = getMetaDBContext().get(IRightDefine.class,
				"rightdefinekey", rightDefineKey);
		if (rightDefine == null) {
			logger.info("找不到权限类型定义[" + rightDefineKey + "]");
			return SimpleServiceResponse.createFailResponse("0003", "权限定义KEY["
					+ rightDefineKey + "]不存在");
		} else {
			SimpleServiceResponse response = SimpleServiceResponse
					.createSuccessResponse("查询成功");

			response.addParam("rightdefinekey", rightDefine.getRightDefineKey());
			response.addParam("rightdefinename", rightDefine.getRightDefineName());
			// The auth type is sent as its enum item value.
			response.addParam("rightauthtype", rightDefine.getRightAuthType().getEnumItemValue());
			response.addParam("filterstring", rightDefine.getFilterString());

			return response;
		}

	}

}
