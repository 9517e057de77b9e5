/*
 * Creates and saves a new IRightDefine from the request: key, optional name, an integer auth type
 * resolved to its AuthType enum item, and an optional filter string. The filter string's meaning
 * depends on the type. For OBJECT_KEY it names the object property holding the key (Id when
 * blank); otherwise it is the SQL condition CheckRightServiceHandler tests against an object.
 */
package com.obdenix.spirit.right.server;

import com.obdenix.base.common.BaseException;
import com.obdenix.base.enumsupport.EnumItemContext;
import com.obdenix.base.enumsupport.IEnumItem;
import com.obdenix.ds.core.service.AbstractServiceHandler;
import com.obdenix.ds.core.service.IServiceCoreRequest;
import com.obdenix.ds.core.service.IServiceResponse;
import com.obdenix.ds.core.service.SimpleServiceResponse;
import com.obdenix.spirit.right.core.AuthType;
import com.obdenix.spirit.right.server.entity.IRightDefine;

import org.apache.commons.lang.StringUtils;

/**
 * <p>Description: 定义权限类型的服务处理器</p>
 */
public class DefineRightServiceHandler extends AbstractServiceHandler {

	@Override
	public IServiceResponse handle(IServiceCoreRequest request)
			throws BaseException {
		
		//获取参数
		String rightDefineKey = request.getString("rightdefinekey").trim();
		// Blank name and filter are stored as null.
		String rightDefineName = StringUtils.trimToNull(request.getString("rightdefinename"));
		int rightAuthTypeValue = request.getInteger("rightauthtype");
		IEnumItem rightAuthType = EnumItemContext.getInstance().getEnumItem(AuthType.class, rightAuthTypeValue);
		String filterString = StringUtils.trimToNull(request.getString("filterstring"));
		
		logger.debug("权限类型[" + rightDefineKey + "]为点数据权限");
		
		IRightDefine rightDefine = getMetaDBContext().createNewMetaObject(IRightDefine.class);
		rightDefine.setRightDefineKey(rightDefineKey);
		rightDefine.setRightDefineName(rightDefineName);
		rightDefine.setRightAuthType(rightAuthType);
		rightDefine.setFilterString(filterString);
		
		rightDefine.save();
		
		return SimpleServiceResponse.createSuccessResponse("权限定义成功");
	}

}
