/*
 * Lists the stored auth rules of one right definition and deletes duplicate rules from storage as
 * it reads. For a point-type definition given an object key, or an object string from which the
 * key is drawn, it returns the rules for that one object. For a point-type definition without
 * either, it returns all of the definition's rules; for any other type, it returns all rules with
 * the object key reported as null. Each branch sorts so that duplicates sit next to each other,
 * emits the first of each run and deletes the rest.
 */
package com.obdenix.spirit.right.server;

import com.obdenix.base.common.BaseException;
import com.obdenix.ds.core.service.AbstractServiceHandler;
import com.obdenix.ds.core.service.IServiceCoreRequest;
import com.obdenix.ds.core.service.IServiceResponse;
import com.obdenix.ds.core.service.SimpleParamObject;
import com.obdenix.ds.core.service.SimpleServiceResponse;
import com.obdenix.spirit.right.core.AuthType;
import com.obdenix.spirit.right.core.utils.StringSerializableUtils;
import com.obdenix.spirit.right.server.entity.IRightAuth;
import com.obdenix.spirit.right.server.entity.IRightDefine;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 根据权限对象查询权限服务
 * 
 *
 */
public class GetRightAuthServiceHandler extends AbstractServiceHandler {

	@Override
	public IServiceResponse handle(IServiceCoreRequest request)
			throws BaseException {
		String rightDefineKey = request.getString("rightdefinekey").trim();
		// Key and string are optional; trimToNull turns blank values into null, so the branch test
		// treats them as absent.
		String objectKey = StringUtils.trimToNull(request.getString("objectkey"));
		String objectString = StringUtils.trimToNull(request.getString("objectstr"));

		IRightDefine rightDefine = getMetaDBContext().get(IRightDefine.class,
				"rightdefinekey", rightDefineKey);
		// A missing definition is not an error here: the response succeeds but has no records.
		if (rightDefine == null) {
			logger.info("找不到权限类型定义[" + rightDefineKey + "]");
			return SimpleServiceResponse.createSuccessResponse("无权限定义["
					+ rightDefineKey + "]");
		}

		if (rightDefine.getRightAuthType() == AuthType.OBJECT_KEY
				&& (objectKey != null || objectString != null)) { // 点数据权限，并给了objectkey或者objectstr
			// The string is deserialized to a map and read at the property named by the filter
			// string, or "Id" if that is blank; a value of " 42 " gives the key "42". A missing or
			// blank value fails with code 0001, naming the property.
			if (objectKey == null) {
				// 从objectstr中按过滤属性取出objectkey
				@SuppressWarnings("unchecked")
				Map<String, Object> dataObject = StringSerializableUtils.convertFromString(objectString);

				String propertyName = rightDefine.getFilterString();
				if (StringUtils.isBlank(propertyName))
					propertyName = "Id";

				Object propertyValue = dataObject.get(propertyName);
				objectKey = propertyValue == null ? null : propertyValue.toString().trim();

				if (objectKey == null || StringUtils.isBlank(objectKey)) {
					throw new RightServerException("0001",
							new Object[] { propertyName });
				}
			}

			// RejectFlag descending sorts a reject row first within each group of organization,
			// expression and type, so the reject row is the one kept.
			String hql = "ObjectKey=:key and RightDefineKey=:rightDefineKey order by AuthOrgId, AuthOrgExp, RightType, RejectFlag desc";
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("key", objectKey);
			paramMap.put("rightDefineKey", rightDefineKey);

			List<IRightAuth> auths = getMetaDBContext().query(IRightAuth.class,
					hql, paramMap);

			SimpleServiceResponse response = SimpleServiceResponse
					.createSuccessResponse("授权查询成功");

			String oldAuthOrgId = null;
			String oldAuthOrgExp = null;
			String oldRightType = null;
			for (Iterator<IRightAuth> it = auths.iterator(); it.hasNext();) {
				IRightAuth auth = it.next();

				// The first row never matches, because equals and equalsIgnoreCase return false
				// against a null previous value. A row equal to the last emitted one on
				// organization, expression (nulls equal) and type (case ignored) is deleted
				// instead of returned.
				if (auth.getAuthOrgId().equals(oldAuthOrgId)
						&& (auth.getAuthOrgExp() == null ? oldAuthOrgExp == null
								: auth.getAuthOrgExp().equals(oldAuthOrgExp))
						&& auth.getRightType().equalsIgnoreCase(oldRightType)) {
					auth.delete(); // 删除相同组织、组织表达式和权限类型的重复数据
				} else {
					SimpleParamObject data = new SimpleParamObject();
					data.addParam("orgid", auth.getAuthOrgId());
					data.addParam("orgexp", auth.getAuthOrgExp());
					data.addParam("objectkey", auth.getObjectKey());
					data.addParam("rightdefinekey", auth.getRightDefineKey());
					data.addParam("rejectflag", auth.getRejectFlag());
					data.addParam("righttype", auth.getRightType());
					response.addRecord(data);

					oldAuthOrgId = auth.getAuthOrgId();
					oldAuthOrgExp = auth.getAuthOrgExp();
					oldRightType = auth.getRightType();
				}
			}

			return response;

		} else if (rightDefine.getRightAuthType() == AuthType.OBJECT_KEY) {
			// ObjectKey is part of the sort so that each key's duplicates are adjacent.
			String hql = "RightDefineKey=:rightDefineKey order by AuthOrgId, AuthOrgExp, ObjectKey, RightType, RejectFlag desc";
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("rightDefineKey", rightDefineKey);

			List<IRightAuth> auths = getMetaDBContext().query(IRightAuth.class,
					hql, paramMap);

			SimpleServiceResponse response = SimpleServiceResponse
					.createSuccessResponse("授权查询成功");

			String oldAuthOrgId = null;
			String oldAuthOrgExp = null;
			String oldObjectKey = null;
			String oldRightType = null;
			for (Iterator<IRightAuth> it = auths.iterator(); it.hasNext();) {
				IRightAuth auth = it.next();

				// A null ObjectKey counts as matching the previous key, so such a row is deleted
				// whenever its organization, expression and type also match.
				if (auth.getAuthOrgId().equals(oldAuthOrgId)
						&& (auth.getAuthOrgExp() == null ? oldAuthOrgExp == null
								: auth.getAuthOrgExp().equals(oldAuthOrgExp))
						&& (auth.getObjectKey() == null || auth.getObjectKey()
								.equals(oldObjectKey))
						&& auth.getRightType().equalsIgnoreCase(oldRightType)) {
					auth.delete(); // 删除重复授权数据
				} else {
					SimpleParamObject data = new SimpleParamObject();
					data.addParam("orgid", auth.getAuthOrgId());
					data.addParam("orgexp", auth.getAuthOrgExp());
					data.addParam("objectkey", auth.getObjectKey());
					data.addParam("rightdefinekey", auth.getRightDefineKey());
					data.addParam("rejectflag", auth.getRejectFlag());
					data.addParam("righttype", auth.getRightType());
					response.addRecord(data);

					oldAuthOrgId = auth.getAuthOrgId();
					oldAuthOrgExp = auth.getAuthOrgExp();
					oldObjectKey = auth.getObjectKey();
					oldRightType = auth.getRightType();
				}
			}

			return response;

		} else { // 面权限
			// Filter-type rules are grouped by organization, expression and type only.
			String hql = "RightDefineKey=:rightDefineKey order by AuthOrgId, AuthOrgExp, RightType, RejectFlag desc";
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("rightDefineKey", rightDefineKey);

			List<IRightAuth> auths = getMetaDBContext().query(IRightAuth.class,
					hql, paramMap);

			SimpleServiceResponse response = SimpleServiceResponse
					.createSuccessResponse("授权查询成功");

			String oldAuthOrgId = null;
			String oldAuthOrgExp = null;
			String oldRightType = null;
			for (Iterator<IRightAuth> it = auths.iterator(); it.hasNext();) {
				IRightAuth auth = it.next();

				if (auth.getAuthOrgId().equals(oldAuthOrgId)
						&& (auth.getAuthOrgExp() == null ? oldAuthOrgExp == null
								: auth.getAuthOrgExp().equals(oldAuthOrgExp))
						&& auth.getRightType().equalsIgnoreCase(oldRightType)) {
					auth.delete();
				} else {
					SimpleParamObject data = new SimpleParamObject();
					data.addParam("orgid", auth.getAuthOrgId());
					data.addParam("orgexp", auth.getAuthOrgExp());
					// The object key is always reported as null for non-point definitions.
					data.addParam("objectkey", null);
					data.addParam("rightdefinekey", auth.getRightDefineKey());
					data.addParam("rejectflag", auth.getRejectFlag());
					data.addParam("righttype", auth.getRightType());
					response.addRecord(data);

					oldAuthOrgId = auth.getAuthOrgId();
					oldAuthOrgExp = auth.getAuthOrgExp();
					oldRightType = auth.getRightType();
				}
			}

			return response;
		}
	}

}
