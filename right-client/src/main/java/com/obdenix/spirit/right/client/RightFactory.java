/*
 * Hands out the client implementations of the right interfaces, creating a new field-less instance
 * on every call.
 */
package com.obdenix.spirit.right.client;

import com.obdenix.spirit.right.core.IRightChecker;
import com.obdenix.spirit.right.core.IRightUpdater;

/**
 * 权限服务中的工厂类。
 */
public class RightFactory {
	
	/**
	 * 权限检测接口。
	 */
	public static IRightChecker getRightChecker(){
		return new RightCheckerImpl();
	}
	
	/**
	 * 权限维护接口。
	 */
	public static IRightUpdater getRightUpdater(){
		return new RightUpdaterImpl();
	}

}
