/*
 * Records a grant of a right to an organisation object. It checks that the target org and the
 * right definition exist, then makes sure exactly one IRightAuth row exists for each requested
 * right type. The definition's auth type picks the path. OBJECT_KEY rights are tied to one object
 * key, taken from the request or read out of a serialized object, while other types are stored
 * with a null key. Each path builds an HQL filter from the request values, saves a new row when
 * nothing matches and deletes surplus duplicates, so repeating the same call changes nothing.
 */
package com.obdenix.spirit.right.server;

import com.obdenix.base.common.BaseException;
import com.obdenix.ds.core.service.AbstractServiceHandler;
import com.obdenix.ds.core.service.IServiceCoreRequest;
import com.obdenix.ds.core.service.IServiceResponse;
import com.obdenix.ds.core.service.SimpleServiceResponse;
import com.obdenix.spirit.org.client.OrgFactory;
import com.obdenix.spirit.org.core.IOrgFinder;
import com.obdenix.spirit.org.core.IOrgObject;
import com.obdenix.spirit.right.core.AuthType;
import com.obdenix.spirit.right.core.utils.StringSerializableUtils;
import com.obdenix.spirit.right.server.entity.IRightAuth;
import com.obdenix.spirit.right.server.entity.IRightDefine;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * <p>Description: 授权的服务处理器</p>
 */
public class AddRightAuthServiceHandler extends AbstractServiceHandler {

	/**
	 * Returns a success response, or throws RightServerException when the org, the definition or
	 * the object key can't be resolved. For OBJECT_KEY rights the response also carries the
	 * resolved objectkey, so a caller that sent only objectstr learns which key was stored.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public IServiceResponse handle(IServiceCoreRequest request)
			throws BaseException {
		
		//获取参数
		String orgId = request.getString("orgid").trim();
		
		//获取被授权人
		IOrgFinder finder = OrgFactory.getOrgFinder();
		// The target must exist in the org directory before anything is written; an unknown id
		// ends the call with code 0002 and no rows touched.
		IOrgObject targetObject = finder.getOrgObject(orgId);
		if (targetObject == null) {
			throw new RightServerException("0002", new Object[]{orgId});
		}
		
		// Optional values become null when blank, so an empty orgexp is stored and searched as a
		// missing expression rather than as an empty string.
		String orgExp = StringUtils.trimToNull(request.getString("orgexp"));
		String objectKey = StringUtils.trimToNull(request.getString("objectkey"));
		String objectString = StringUtils.trimToNull(request.getString("objectstr"));
		String rightDefineKey = request.getString("rightdefinekey").trim();
		boolean rejectFlag = request.getBoolean("rejectflag");

        // Right types arrive as one comma-separated list with one grant per entry; entries are
        // trimmed where used, so "read, write" yields the types read and write.
        String[] rightTypes = request.getString("righttypes").split(",");

		// The definition decides how the grant is keyed; without it the call fails with code 0003
		// before anything is saved.
		IRightDefine rightDefine = getMetaDBContext().get(IRightDefine.class, "rightdefinekey", rightDefineKey);
		if (rightDefine == null) {
			logger.info("找不到权限类型定义[" + rightDefineKey + "]");
            throw new RightServerException("0003", new Object[]{rightDefineKey});
		}
		
		if (rightDefine.getRightAuthType() == AuthType.OBJECT_KEY) {
			logger.debug("权限类型[" + rightDefineKey + "]为点数据权限");
            // For OBJECT_KEY definitions the filter string names the object property that holds
            // the key, with Id as the default when blank.
            String propertyName = rightDefine.getFilterString();
            if (StringUtils.isBlank(propertyName)) {
                propertyName = "Id";
            }

			// An explicit objectkey wins; objectstr is parsed only when no key was given, and
			// having neither fails with code 0004.
			if (objectKey == null) {
				if (objectString == null) {
					logger.info(new StringBuilder().append("点权限类型[").append(rightDefineKey).append("]下")
                            .append("objectkey和objectstr同时为空").toString());
					throw new RightServerException("0004", new Object[]{rightDefineKey});
				}
				// The key is the map value under the chosen property, e.g. an object whose Id is
				// 42 and a blank filter string give objectKey "42"; a missing or blank value fails
				// with code 0001.
				Map<String, Object> dataObject = StringSerializableUtils.convertFromString(objectString);

				Object keyValue = dataObject.get(propertyName);
				if (keyValue == null || StringUtils.isBlank(keyValue.toString().trim())) {
                    throw new RightServerException("0001", new Object[]{propertyName});
				}
				objectKey = keyValue.toString().trim();
			}

            for (String rightType : rightTypes) {
                StringBuilder hql = new StringBuilder();
                // Values are embedded as quoted literals with single quotes doubled, e.g. O'Hara
                // becomes 'O''Hara', so the value stays inside its literal.
                hql.append("AuthOrgId = '").append(orgId.replaceAll("'", "''")).append("'");
                // A null expression has to be matched with "is null", since an equality test
                // against null matches no row.
                if (orgExp == null) {
                    hql.append(" and AuthOrgExp is null");
                }
                else {
                    hql.append(" and AuthOrgExp = '").append(orgExp.replaceAll("'", "''")).append("'");
                }
                hql.append(" and ObjectKey = '").append(objectKey.replaceAll("'", "''")).append("'");
                hql.append(" and RightDefineKey = '").append(rightDefineKey.replaceAll("'", "''"));
                hql.append("'");
                hql.append(" and RejectFlag = '").append(rejectFlag ? "1" : "0");
                hql.append("'");
                hql.append(" and RightType = '").append(rightType.trim().replaceAll("'", "''")).append("'");

                // The filter fixes every grant field, so the result tells whether this exact grant
                // already exists.
                List<IRightAuth> auths = getMetaDBContext().query(IRightAuth.class, hql.toString(), Collections.EMPTY_MAP);
                if (auths.isEmpty()) {
                    // The saved row uses the trimmed right type, the same value the filter
                    // searched for, so a repeated call finds it.
                    IRightAuth rightAuth = getMetaDBContext().createNewMetaObject(IRightAuth.class);
                    rightAuth.setAuthOrgId(orgId);
                    rightAuth.setAuthOrgExp(orgExp);
                    rightAuth.setObjectKey(objectKey);
                    rightAuth.setRightDefineKey(rightDefineKey);
                    rightAuth.setRejectFlag(rejectFlag);
                    rightAuth.setRightType(rightType.trim());
                    rightAuth.save();
                }
                else if (auths.size() > 1) {
                    for (int i = 1; i < auths.size(); i++) {
                        auths.get(i).delete();
                    }
                }
            }

            SimpleServiceResponse response = SimpleServiceResponse.createSuccessResponse("权限授权成功");
            response.addParam("objectkey", objectKey);
            return response;
		}
		else {
			logger.debug("权限类型[" + rightDefineKey + "]为面数据权限");
            // Non-object rights use the same find-or-create loop, but the filter leaves ObjectKey
            // out. Any existing row with the same org, expression, definition, flag and type
            // therefore counts as a match, whatever its key.
            for (String rightType : rightTypes) {
                StringBuilder hql = new StringBuilder();
                hql.append("AuthOrgId = '").append(orgId.replaceAll("'", "''")).append("'");
                if (orgExp == null) {
                    hql.append(" and AuthOrgExp is null");
                }
                else {
                    hql.append(" and AuthOrgExp = '").append(orgExp.replaceAll("'", "''")).append("'");
                }
                hql.append(" and RightDefineKey = '").append(rightDefineKey.replaceAll("'", "''"));
                hql.append("'");
                hql.append(" and RejectFlag = '").append(rejectFlag ? "1" : "0");
                hql.append("'");
                hql.append(" and RightType = '").append(rightType.trim().replaceAll("'", "''")).append("'");

                List<IRightAuth> auths = getMetaDBContext().query(IRightAuth.class, hql.toString(), Collections.EMPTY_MAP);
                if (auths.isEmpty()) {
                    IRightAuth rightAuth = getMetaDBContext().createNewMetaObject(IRightAuth.class);
                    rightAuth.setAuthOrgId(orgId);
                    rightAuth.setAuthOrgExp(orgExp);
                    // These grants carry no object key; CheckRightServiceHandler instead tests the
                    // definition's filter string against the submitted object.
                    rightAuth.setObjectKey(null);
                    rightAuth.setRightDefineKey(rightDefineKey);
                    rightAuth.setRejectFlag(rejectFlag);
                    rightAuth.setRightType(rightType.trim());
                    rightAuth.save();
                }
                else if (auths.size() > 1) {
                    for (int i = 1; i < auths.size(); i++) {
                        auths.get(i).delete();
                    }
                }
            }

            return SimpleServiceResponse.createSuccessResponse("权限授权成功");
		}
	}

}
