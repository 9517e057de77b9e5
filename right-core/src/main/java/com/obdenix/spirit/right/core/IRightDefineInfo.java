package com.obdenix.spirit.right.core;

/**
 * Describes one right key. The filter string only matters when the auth type is OBJECT_FILTER.
 */
public interface IRightDefineInfo {
	
	/**
	 * 获取当前权限标识。
	 * @return 当前权限标识
	 */
	public String getRightDefineKey();
	/**
	 * 获取当前权限标识的显示名。
	 * @return 权限标识的显示名
	 */
	public String getRightDefineName();
    /**
     * 获取当前权限定义所描述的权限是以过滤方式还是对象标识方式控制权限。过滤方式使用过滤表达式来描述一段符合权限要求的对象；对象标识方式使用对象标识点明权限范围。
     * @return 权限方式（OBJECT_FILTER或OBJECT_KEY）
     */
    public AuthType getRightAuthType();
	/**
	 * 获取当前权限标识所对应的过滤表达式，当使用过滤方式来标识权限的话。
	 * @return 当前权限标识所对应的过滤表达式
	 */
	public String getFilterString();
}
