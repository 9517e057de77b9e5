/*
 * Deletes every grant matching the supplied criteria. Each of the six request values (org id, org
 * expression, object key, definition key, reject flag and right type) narrows the match only when
 * present. handle gathers the values and refuses a request that gives none of them. formHQL joins
 * the present ones with "and" into an HQL filter, and the matching rows are deleted one by one.
 */
package com.obdenix.spirit.right.server;

import com.obdenix.base.common.BaseException;
import com.obdenix.ds.core.service.AbstractServiceHandler;
import com.obdenix.ds.core.service.IServiceCoreRequest;
import com.obdenix.ds.core.service.IServiceResponse;
import com.obdenix.ds.core.service.SimpleServiceResponse;
import com.obdenix.spirit.right.server.entity.IRightAuth;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * <p>Description: 删除授权信息的服务处理器</p>
 */
public class DeleteRightAuthServiceHandler extends AbstractServiceHandler {

    @SuppressWarnings("unchecked")
    @Override
    public IServiceResponse handle(IServiceCoreRequest request)
            throws BaseException {
        // 获取参数
        String orgId = StringUtils.trimToNull(request.getString("orgid"));
        String orgExp = StringUtils.trimToNull(request.getString("orgexp"));
        String objectKey = StringUtils.trimToNull(request.getString("objectkey"));
        String rightDefineKey = StringUtils.trimToNull(request.getString("rightdefinekey"));
        Boolean rejectFlag = request.getBoolean("rejectflag");
        String rightType = StringUtils.trimToNull(request.getString("righttype"));
        // With nothing given, the filter would be the bare 1 = 1 and every grant would be deleted,
        // so an empty request fails with code 0006 instead.
        if (orgId == null && orgExp == null && objectKey == null && rightDefineKey == null && rejectFlag == null && rightType == null) {
            throw new RightServerException("0006");
        }

        List<IRightAuth> auths = getMetaDBContext().query(IRightAuth.class, formHQL(orgId, orgExp, objectKey, rightDefineKey, rejectFlag, rightType), Collections.EMPTY_MAP);
        for (IRightAuth auth: auths) {
            auth.delete();
        }
        return SimpleServiceResponse.createSuccessResponse("授权信息删除成功");
    }

    /**
     * Starts from 1 = 1 so each criterion can be appended with a leading "and". An absent value
     * adds no condition, unlike the grant handler, where a null expression means AuthOrgExp is
     * null. E.g. orgid u1 and righttype read give 1 = 1 and AuthOrgId = 'u1' and RightType =
     * 'read'.
     */
    private String formHQL(String orgId, String orgExp, String objectKey,
            String rightDefineKey, Boolean rejectFlag, String rightType) {
        StringBuilder sb = new StringBuilder("1 = 1");
        if (orgId != null) {
            sb.append(" and AuthOrgId = '").append(orgId.replaceAll("'", "''")).append("'");
        }
        if (orgExp != null) {
            sb.append(" and AuthOrgExp = '").append(orgExp.replaceAll("'", "''")).append("'");
        }
        if (objectKey != null) {
            sb.append(" and ObjectKey = '").append(objectKey.replaceAll("'", "''")).append("'");
        }
        if (rightDefineKey != null) {
            sb.append(" and RightDefineKey = '").append(rightDefineKey.replaceAll("'", "''"));
            sb.append("'");
        }
        if (rejectFlag != null) {
            sb.append(" and RejectFlag = '").append(rejectFlag ? "1" : "0");
            sb.append("'");
        }
        if (rightType != null) {
            sb.append(" and RightType = '").append(rightType.replaceAll("'", "''")).append("'");
        }

        return sb.toString();
    }

}
