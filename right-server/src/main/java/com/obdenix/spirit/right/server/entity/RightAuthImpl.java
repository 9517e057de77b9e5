/*
 * Holds one RIGHTAUTH record as a key-value object: each typed getter reads a named field through
 * the inherited get and casts it, and each setter writes under the same field name through put.
 * The no-argument constructor fetches the entity description for RIGHTAUTH, while the second
 * constructor takes one supplied by the caller.
 */
package com.obdenix.spirit.right.server.entity;

import com.obdenix.base.metadb.IEntity;
import com.obdenix.base.metadb.MetaDBContextFactory;
import com.obdenix.base.metadb.MetaObjectImpl;

/***
 * 对应表： RIGHTAUTH
 */
public class RightAuthImpl extends MetaObjectImpl implements IRightAuth {
	public RightAuthImpl() {
		// Delegates to the entity constructor, so both ways of creating the object run the same
		// superclass setup.
		this(MetaDBContextFactory.getInstance().getEntity(ENTITY_NAME));
	}
	public RightAuthImpl(IEntity entity) {
	    super(entity);
    }
    
    /***
     * 拥有权限的机构ID/用户ID
     */
    public String getAuthOrgId(){
    	// The cast applies to whatever get returns, so a value of another type stored under this
    	// key throws ClassCastException here.
    	return (String)this.get("AuthOrgId");
    }
    
    /***
     * 拥有权限的机构ID/用户ID
     */
    public void setAuthOrgId(String value){
    	this.put("AuthOrgId", value);
    }
    
    
    
    /***
     * 权限表达式-orgs规则为a,b,c这种形式， user为{UserID}字符串
     */
    public String getAuthOrgExp(){
    	return (String)this.get("AuthOrgExp");
    }
    
    /***
     * 权限表达式-orgs规则为a,b,c这种形式， user为{UserID}字符串
     */
    public void setAuthOrgExp(String value){
    	this.put("AuthOrgExp", value);
    }
    
    
    
    /***
     * 数据对象，如MOR层级对象，一号位归属对象等
     */
    public String getObjectKey(){
    	return (String)this.get("ObjectKey");
    }
    
    /***
     * 数据对象，如MOR层级对象，一号位归属对象等
     */
    public void setObjectKey(String value){
    	this.put("ObjectKey", value);
    }
    
    
    
    /***
     * 权限点KEY
     */
    public String getRightDefineKey(){
    	return (String)this.get("RightDefineKey");
    }
    
    /***
     * 权限点KEY
     */
    public void setRightDefineKey(String value){
    	this.put("RightDefineKey", value);
    }
    
    
    
    /***
     * 是否权限黑名单（要排除掉的对象）
     */
    public Boolean getRejectFlag(){
    	// The result is a boxed Boolean; if the stored value is null, a caller that unboxes it to
    	// boolean gets a NullPointerException.
    	return (Boolean)this.get("RejectFlag");
    }
    
    /***
     * 是否权限黑名单（要排除掉的对象）
     */
    public void setRejectFlag(Boolean value){
    	this.put("RejectFlag", value);
    }
    
    
    
    /***
     * 权限名称分类，如visit，assign，trade等
     */
    public String getRightType(){
    	return (String)this.get("RightType");
    }
    
    /***
     * 权限名称分类，如visit，assign，trade等
     */
    public void setRightType(String value){
    	this.put("RightType", value);
    }
    
    


}
