package com.obdenix.spirit.right.core;

import com.obdenix.base.metadb.IEntity;
import com.obdenix.base.metadb.IMetaObject;

import java.util.List;

/**
 * Manages right definitions and the grants made under them. Definitions are created with an auth
 * type and, for filter mode, a filter string. They are looked up or deleted by key, by definition
 * object, or through an entity or meta object. Grant lists can be fetched by right define key
 * alone, by key together with an object, or by org ID together with key. addRightAuth takes the
 * org as an ID plus rule expression, as an IMetaObject, or as a string, and a varargs list of
 * right types. It returns a list of grant records. getAuthedObjects returns the object keys an org
 * holds for the given right types. getCachedAuthedObjects takes the same parameters and is
 * deprecated.
 */
public interface IRightUpdater {


    /**
     * 检查某个权限标识是否存在
     * @param rightDefineKey 权限标识
     * @return 检查某个权限标识是否存在状态值
     */
    public boolean hasRightDefine(String rightDefineKey);

    /**
     * 检查某个实体类是否定义了权限标识
     * @param metaObject 实体类
     * @return 检查某个实体类是否定义了权限标识状态值
     */
    public boolean hasRightDefine(IMetaObject metaObject);

    /**
     * 获取一个权限定义
     * @param rightDefineKey 权限定义名称
     * @return IRightDefineInfo
     */
    public IRightDefineInfo getRightDefineInfo(String rightDefineKey);

    /**
     * 获取某个实体类的权限定义
     * @param entity 实体类
     * @return IRightDefineInfo
     */
    public IRightDefineInfo getRightDefineInfo(IEntity entity);

    /**
     * 新增权限项。
     * @param rightDefineKey 新增权限标识。
     * @param rightDefineName 权限标识的显示名称。
     * @param authType 权限标识的实现方案。即，以过滤方式，还是对象标识方式来描述一个对象的权限范围。
     * @param filterString 过滤方式下，使用过滤表达式描述权限范围。
     * @return 返回当前新增的权限项。
     */
    public IRightDefineInfo createRightDefine(String rightDefineKey, String rightDefineName, AuthType authType, String filterString);


    /**
     * 获得某权限项对应的授权指派对象列表。
     * @param rightDefineKey 权限标识。
     * @return 返回的是对应rightDefineKey的授权指派信息列表。
     */
    public List<IRightAuthInfo> getRightAuthInfos(String rightDefineKey);

    /**
     * 获得某实体类型对应的权限项，以及对应权限项设置的授权指派对象列表。
     * @param metaObject 实体类
     * @return List<IRightAuthInfo>
     */
    public List<IRightAuthInfo> getRightAuthInfos(IMetaObject metaObject);

    /**
     * 获得权限标识下与指定对象相关的授权信息列表。
     * @param rightDefineKey 权限标识。
     * @param object 对象。
     * @return 授权指派信息列表。
     */
    public List<IRightAuthInfo> getRightAuthInfos(String rightDefineKey, Object object);

    /**
     * 获得权限标识下与指定对象标识相关的授权信息列表。
     * @param rightDefineKey 权限标识。
     * @param objectKey 授权对象标识字符串。
     * @return 返回的是对应rightDefineKey的授权指派信息列表。
     */
    public List<IRightAuthInfo> getRightAuthInfos(String rightDefineKey, String objectKey);

    /**
     * 获得指定授权指派对象在某对象上自身的授权信息列表（不含经其他组织对象的规则表达式得到的授权）。
     * @param rightDefineKey 权限标识。
     * @param orgObjectId 授权指派对象的ID。
     * @param objectKey 授权对象标识字符串。
     * @return 授权指派信息列表。
     */
    public List<IRightAuthInfo> getRightAuthInfos(String rightDefineKey, String orgObjectId, String objectKey);

    /**
     * 获得其他授权指派对象通过规则表达式作用到指定授权指派对象上的、某对象某权限类型的授权信息列表。
     * @param rightDefineKey 权限标识。
     * @param orgObjectId 授权指派对象的ID。
     * @param objectKey 授权对象标识字符串。
     * @param rightType 权限类型。
     * @return 授权指派信息列表。
     */
    public List<IRightAuthInfo> getMatchedRightAuths(String rightDefineKey, String orgObjectId, String objectKey, IRightType rightType);

    /**
     * 删除某条权限设定
     * @param rightAuthInfo 删除某条权限设定IRightAuthInfo
     */
    public void deleteRightAuth(IRightAuthInfo rightAuthInfo);

    /**
     * 删除权限项
     * @param rightDefineInfo 需要删除的权限项
     */
    public void deleteRightDefine(IRightDefineInfo rightDefineInfo);

    /**
     * 删除某个指定名称的权限项。
     * @param rightDefineKey 权限标识
     */
    public void deleteRightDefine(String rightDefineKey);

    /**
     * 新增授权指派信息。
     * @param authOrgObjectId 用于权限指派的IOrg的ID。
     * @param authOrgExpression 特殊指派规则定义。
     * @param objectKey 授权对象标识字符串。
     * @param rightDefineKey 权限标识。
     * @param rejectFlag 是否反权限。
     * @param rightTypes 新增权限内容序列。
     * @return 授权指派信息列表。
     */
    public List<IRightAuthInfo> addRightAuth(String authOrgObjectId, String authOrgExpression, String objectKey, String rightDefineKey, boolean rejectFlag, IRightType... rightTypes);

    /**
     * 为某一个对象指派权限。
     * @return 权限项列表
     */
    public List<IRightAuthInfo> addRightAuth(String authOrgObjectId, String authOrgExpression, IMetaObject metaObject, boolean rejectFlag, IRightType... rightTypes);

    /**
     * 为某一个对象指派权限。
     * @param rightTypes 权限项列表
     * @return List<IRightAuthInfo> 权限项列表
     */
    public List<IRightAuthInfo> addRightAuth(String authOrgObjectId, String authOrgExpression, String rightDefineKey, boolean rejectFlag, IRightType... rightTypes);

    /**
     * 获取某授权指派对象下具有指定权限的objectKey列表。
     * @param authOrgObjectId 需要检查的授权指派对象IOrg的ID。
     * @param rightDefineKey 权限标识。
     * @param rightType 所需要检查的权限项。
     * @return 返回一个objectKey的列表，以String列表返回。
     */
    public List<String> getAuthedObjects(String authOrgObjectId, String rightDefineKey, IRightType... rightType);

    /**
     * 获取某授权指派对象下具有指定权限的objectKey列表。
     * @param authOrgObjectId 需要检查的授权指派对象IOrg的ID。
     * @param rightDefineKey 权限标识。
     * @param rightType 所需要检查的权限项。
     * @return 返回一个objectKey的列表，以String列表返回。
     */
    @Deprecated
    public List<String> getCachedAuthedObjects(String authOrgObjectId, String rightDefineKey, IRightType... rightType);

}
