/*
 * Answers right checks with one "sprtright_01" request per call, sent through CallServiceUtil, and
 * returns the response's "auth" flag. Each request carries the org id, the right definition key
 * and the right type name, plus either a serialized target object or an object key. Failures reach
 * the caller as RightClientException from CallServiceUtil. No state is kept between calls.
 */
package com.obdenix.spirit.right.client;

import com.obdenix.base.metadb.IMetaObject;
import com.obdenix.base.metadb.query.IMetaDBQuery;
import com.obdenix.ds.core.service.IServiceResponse;
import com.obdenix.ds.core.service.SimpleServiceRequest;
import com.obdenix.spirit.right.core.IRightChecker;
import com.obdenix.spirit.right.core.IRightType;
import com.obdenix.spirit.right.core.utils.StringSerializableUtils;

/**
 * 权限校验器客户端实现类。
 */
public class RightCheckerImpl implements IRightChecker {

	@Override
	public boolean checkRight(String orgId, IMetaObject targetObject, IRightType rightType) {
		// A meta object serves as its own definition, so its entity name becomes the right
		// definition key.
		return checkRightInternal(orgId, targetObject,
				targetObject.getEntityName(), rightType);
	}

	@Override
	public boolean checkRight(String orgId, Object targetObject, String rightDefine, IRightType rightType) {
		return checkRightInternal(orgId, targetObject, rightDefine, rightType);
	}

	@Override
	public boolean checkRight(String orgId, String objectKey, 
		String rightDefine, IRightType rightType) {
		// This is the same request as checkRightInternal, except that the object goes by its key
		// under "objectkey" instead of as a serialized "objectstr".
		SimpleServiceRequest request = new SimpleServiceRequest("sprtright_01");
		request.addParam("orgid", orgId);
		request.addParam("rightdefinekey", rightDefine);
		request.addParam("righttype", rightType.getEnumItemName());
		request.addParam("objectkey", objectKey);
		IServiceResponse response = CallServiceUtil.callService(request);
		return response.getBoolean("auth");
	}

	@Override
	public <T> IMetaDBQuery<T> getRightCheckQuery(IMetaDBQuery<T> origQuery, 
			String orgId, String rightDefine, IRightType rightType) {
		throw new UnsupportedOperationException("此方法未实现");
	}
	
	private boolean checkRightInternal(String orgId, Object targetObject, 
			String rightDefine, IRightType rightType){
		SimpleServiceRequest request = new SimpleServiceRequest("sprtright_01");
		request.addParam("orgid", orgId);
		request.addParam("rightdefinekey", rightDefine);
		request.addParam("righttype", rightType.getEnumItemName());
		// The right type is sent by its enum item name, and the target as the string that
		// StringSerializableUtils produces from it.
		request.addParam("objectstr", StringSerializableUtils.convertToString(targetObject));
		IServiceResponse response = CallServiceUtil.callService(request);
		return response.getBoolean("auth");
	}

}
