/*
 * Removes a right definition together with every grant made under it. Grants are queried by
 * definition key and deleted first, then the definition itself. A missing definition is only
 * logged and the call still reports success, so grants left under an unknown key are cleared as
 * well.
 */
package com.obdenix.spirit.right.server;

import com.obdenix.base.common.BaseException;
import com.obdenix.ds.core.service.AbstractServiceHandler;
import com.obdenix.ds.core.service.IServiceCoreRequest;
import com.obdenix.ds.core.service.IServiceResponse;
import com.obdenix.ds.core.service.SimpleServiceResponse;
import com.obdenix.spirit.right.server.entity.IRightAuth;
import com.obdenix.spirit.right.server.entity.IRightDefine;

import java.util.Collections;
import java.util.List;

/**
 * <p>Description: 删除权限定义的服务</p>
 */
public class DeleteRightDefineServiceHandler extends AbstractServiceHandler {

    @SuppressWarnings("unchecked")
    @Override
    public IServiceResponse handle(IServiceCoreRequest request)
            throws BaseException {

        String rightDefineKey = request.getString("rightdefinekey").trim();

        //删除该类型权限下的所有授权关系
        List<IRightAuth> rightAuthList = getMetaDBContext().query(IRightAuth.class, "rightdefinekey = '" + rightDefineKey.replaceAll("'", "''") + "'", Collections.EMPTY_MAP);
        for (IRightAuth rightAuth : rightAuthList) {
            rightAuth.delete();
        }

        IRightDefine rightDefine = getMetaDBContext().get(IRightDefine.class, "rightdefinekey", rightDefineKey);
        if (rightDefine != null) {
            rightDefine.delete();
        }
        else {
            logger.info("找不到权限类型定义[" + rightDefineKey + "]");
        }

        return SimpleServiceResponse.createSuccessResponse("权限定义删除成功");
    }

}
