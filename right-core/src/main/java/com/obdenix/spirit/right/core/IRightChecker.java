package com.obdenix.spirit.right.core;

import com.obdenix.base.metadb.IMetaObject;
import com.obdenix.base.metadb.query.IMetaDBQuery;

/**
 * Answers whether objects hold a right type under a right define key. checkRight checks one
 * object, given as an object, an ID or a MetaDB object. getRightCheckQuery covers a whole query
 * and returns a query of the same element type as the one passed in, so callers keep their result
 * type.
 */
public interface IRightChecker {

    /**
     * 检查某个对象是否具有指定权限。如果需要批量检查查询结果中的对象是否具有指定权限，请参考<code>getRightCheckQuery()方法</code>。
     * @param orgId 需要检查的授权指派对象的ID。
     * @param currentObject 当前需要检查的对象。
     * @param rightDefineKey 当前进行权限检查的权限标识。
     * @param rightType 当前需要检查的对象权限类型，用于指定判断的权限范围。
     * @return 当前输入对象currentObject是否具备对象权限rightType。
     */
    public boolean checkRight(String orgId, Object currentObject,
                              String rightDefineKey, IRightType rightType);

    /**
     * 检查某个对象Id是否具有指定权限。如果需要批量检查查询结果中的对象是否具有指定权限，请参考<code>getRightCheckQuery()</code>方法。
     * @param orgId 需要检查的授权指派对象的ID。
     * @param currentObjectId 当前需要检查的对象ID。
     * @param rightDefineKey 当前进行权限检查的权限标识。
     * @param rightType 当前需要检查的对象权限类型，用于指定判断的权限范围。
     * @return 当前输入对象currentObjectId是否具备对象权限rightType。
     */
    public boolean checkRight(String orgId, String currentObjectId,
                              String rightDefineKey, IRightType rightType);

    /**
     * 检查某个MetaDB对象是否具有指定权限。如果需要批量检查查询结果中的对象是否具有指定权限，请参考<code>getRightCheckQuery()</code>方法。
     * @param orgId 需要检查的授权指派对象的ID。
     * @param currentMetaDBObject 当前需要检查的MetaDB数据对象。
     * @param rightType 当前需要检查的对象权限类型，用于指定判断的权限范围。
     * @return 当前输入对象currentMetaDBObject是否具备对象权限rightType。
     */
    public boolean checkRight(String orgId, IMetaObject currentMetaDBObject, IRightType rightType);

    /**
     * 获得某一类对象（以MetaDB数据查询而定义）的权限检查查询。若需要检查某一个对象是否具有某具体权限，请使用<code>checkRight()</code>方法。
     * @param metaDBQuery 原有的对象查询。
     * @param orgId 需要检查的授权指派对象的ID。
     * @param rightDefineKey 需要检查的权限标识。
     * @param rightType 需要检查的对象权限类型，用于指定判断的权限范围。
     * @return 权限检查查询对象。
     */
    public <T> IMetaDBQuery<T> getRightCheckQuery(IMetaDBQuery<T> metaDBQuery, String orgId, String rightDefineKey, IRightType rightType);
}
