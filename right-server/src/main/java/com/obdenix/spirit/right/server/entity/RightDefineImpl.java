/*
 * Holds one RIGHTDEFINE record in the same way, with typed accessors over the inherited get and
 * put, keyed by field name. The category can be set either directly as an enum item or from an
 * integer through setEnumValue, and both paths address the RightAuthType key that getRightAuthType
 * reads back.
 */
package com.obdenix.spirit.right.server.entity;

import com.obdenix.base.enumsupport.IEnumItem;
import com.obdenix.base.metadb.IEntity;
import com.obdenix.base.metadb.MetaDBContextFactory;
import com.obdenix.base.metadb.MetaObjectImpl;

/***
 * 对应表： RIGHTDEFINE
 */
public class RightDefineImpl extends MetaObjectImpl implements IRightDefine {
	public RightDefineImpl() {
		// Looks up the entity description for RIGHTDEFINE from the object
		// MetaDBContextFactory.getInstance returns, then delegates to the entity constructor.
		this(MetaDBContextFactory.getInstance().getEntity(ENTITY_NAME));
	}
	public RightDefineImpl(IEntity entity) {
	    super(entity);
    }
    
    /***
     * 权限KEY
     */
    public String getRightDefineKey(){
    	return (String)this.get("RightDefineKey");
    }
    
    /***
     * 权限KEY
     */
    public void setRightDefineKey(String value){
    	this.put("RightDefineKey", value);
    }
    
    
    
    /***
     * 权限名称
     */
    public String getRightDefineName(){
    	return (String)this.get("RightDefineName");
    }
    
    /***
     * 权限名称
     */
    public void setRightDefineName(String value){
    	this.put("RightDefineName", value);
    }
    
    
    
    /***
     * 配置项
     */
    public String getFilterString(){
    	return (String)this.get("FilterString");
    }
    
    /***
     * 配置项
     */
    public void setFilterString(String value){
    	this.put("FilterString", value);
    }
    
    
    
    /***
     * 权限项的权限分类，如客户访问权限、客户分配权限、涉外权限、分公司权限等
     */
    public IEnumItem getRightAuthType(){
    	// The cast expects an IEnumItem under RightAuthType; any other stored type throws
    	// ClassCastException here.
    	return (IEnumItem)this.get("RightAuthType");
    }
    
    /***
     * 权限项的权限分类，如客户访问权限、客户分配权限、涉外权限、分公司权限等
     */
    public void setRightAuthType(IEnumItem value){
    	this.put("RightAuthType", value);
    }
    /***
     * 按枚举值设置权限分类
     */
    public void setRightAuthTypeEnumValue(Integer value){
    	this.setEnumValue("RightAuthType", value);
    }
    
    


}
