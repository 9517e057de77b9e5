package com.obdenix.spirit.right.core;

/**
 * One grant record, made of a right define key, an object key or filter, the receiving org or rule
 * expression, and a reject flag.
 */
public interface IRightAuthInfo {
	
    /**
     * 获取权限设置所对应的用户或者组织。
     * @return 授权给的组织对象id。
     */
    public String getAuthOrgObjectId();
    /**
     * 获取权限设置所对应的其他规则表达式。
     * @return 授权给的其他规则
     */
    public String getAuthOrgExpression();
    /**
     * 获取需要赋予权限的对象标识。
     * @return 需要赋予权限的对象标识字符串（或者过滤条件表达式，当使用过滤方式授权时）。
     */
    public String getObjectKey();
    /**
     * 获取当前权限检查的权限标识。
     * @return 当前进行权限检查的权限标识
     */
    public String getRightDefineKey();
    /**
     * 获取本权限的反权限标识，true表示反权限，false表示正权限。
     */
    public Boolean getRejectFlag();
	
	/**
	 * 返回权限类型序列，各个权限类型用逗号隔开。
	 */
	public String getAuthRightType();
}
