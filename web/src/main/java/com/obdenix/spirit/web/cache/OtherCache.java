/*
 * Runs OtherRightStarter with a null argument first, then refreshes the SPRT_SYSMENU entry of
 * MetadbCacheContext, so that cache reloads after the starter finishes.
 */
package com.obdenix.spirit.web.cache;

import com.obdenix.spirit.web.system.OtherRightStarter;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 强制刷新菜单权限
 */
public class OtherCache {
	public void refreshOtherRight(Map<String,String> paramMap,HttpServletRequest request)throws Exception{
		new OtherRightStarter().start(null);
		MetadbCacheContext.getInstance().refreshCache("SPRT_SYSMENU");
	}
}
