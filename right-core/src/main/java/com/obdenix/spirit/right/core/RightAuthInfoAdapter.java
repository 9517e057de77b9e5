/*
 * Implements IRightAuthInfo with every getter returning null, so callers can override just the
 * fields they need.
 */
package com.obdenix.spirit.right.core;

/**
 * IRightAuthInfo的适配器：各方法均返回null，子类只需覆盖需要的方法（例如只给出授权组织对象ID，用于按条件删除授权）。
 */
public class RightAuthInfoAdapter implements IRightAuthInfo {

	public String getAuthOrgObjectId() {
		return null;
	}

	public String getAuthOrgExpression() {
		return null;
	}

	public String getObjectKey() {
		return null;
	}

	public String getRightDefineKey() {
		return null;
	}

	public Boolean getRejectFlag() {
		return null;
	}

	public String getAuthRightType() {
		return null;
	}
}
