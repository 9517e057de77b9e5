/*
 * Singleton service over SPRT_SYSCONFIG used by SystemConfigAction. It returns config objects for
 * the top-level "headerItem" rows and for the children of a given key. It looks up a single row by
 * system code and key, and saves new values by row id. Failures are logged at debug level and
 * rethrown as RuntimeException.
 */
package com.obdenix.spirit.web.system;

import com.obdenix.base.metadb.IMetaDBContext;
import com.obdenix.base.metadb.IMetaDBTemplateExecutor;
import com.obdenix.base.metadb.MetaDBTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SystemConfigContext {

	private static SystemConfigContext instance = null;  
    private static final Logger LOGGER = Logger.getLogger(SystemConfigContext.class);
    private SystemConfigContext() {  
  
    }  
  
    /**
     * Synchronized lazy creation, so every caller shares one instance.
     */
    public static synchronized SystemConfigContext getInstance() {  
        if (instance == null) {  
            instance = new SystemConfigContext();  
        }  
        return instance;  
  
    }
	/**
	 * Returns whole rows, so callers can read each row's key to fetch its children.
	 */
	public List<ISystemConfig> getHeaderItem(String sysCode){
		return getSystemConfigInfo("headerItem",sysCode.toUpperCase());
	}
	
	public List<ISystemConfig> getChildClass(String parentClass, String sysCode){
		return getSystemConfigInfo(parentClass,sysCode.toUpperCase());
	}
	
	/**
	 * Parallel arrays: classID[i] gets configValue[i]. Earlier saves stay when a later index
	 * fails.
	 */
	public void modifySystemConfig(String[] classID, String[] configValue){
		for (int i=0; i<classID.length;i++){
			editSystemConfig(classID[i],configValue[i]);
		}
	}

	/**
	 *通过Key来获取键值
	 */
    public ISystemConfig getConfigItem(String sysCode,String key)
    {
        // Returns the first row whose key matches within the upper-cased system code, or null when
        // none does.
        MetaDBTemplate template = new MetaDBTemplate();
        ISystemConfig config=null;
        Map paramMap = new HashMap();
        paramMap.put("systemcode",sysCode.toUpperCase());
        paramMap.put("key", key);
        try {
            List<ISystemConfig> configList = template.query(ISystemConfig.ENTITY_NAME,"syscode=:systemcode and key=:key",paramMap);
            if(configList!=null && !configList.isEmpty())
            {
                config=configList.get(0);
            }
        } catch (Exception e) {
            LOGGER.debug("获取系统配置失败",e);
            throw new RuntimeException("获取系统配置失败",e);
        }
        return config;
    }
	/**
	 * Lists the rows whose parentclass equals parentClass within the upper-cased system code.
	 */
	public List<ISystemConfig> getSystemConfigInfo(String parentClass, String sysCode){
		MetaDBTemplate template = new MetaDBTemplate();
		List<ISystemConfig> configList=new ArrayList<ISystemConfig>();
		Map paramMap = new HashMap();
		paramMap.put("systemcode",sysCode.toUpperCase());
		paramMap.put("parent",parentClass);
		try {
			configList = template.query(ISystemConfig.ENTITY_NAME,"syscode=:systemcode and parentclass=:parent",paramMap);
			
		} catch (Exception e) {            
			LOGGER.debug("获取系统配置失败",e);
			throw new RuntimeException("获取系统配置失败",e);
		}
		return configList;
	}
	
   public void editSystemConfig(String classID,final String configValue){
		MetaDBTemplate template = new MetaDBTemplate();
		// A non-numeric classID throws NumberFormatException here, outside the try block, so it is
		// neither logged nor wrapped.
		final ISystemConfig config = (ISystemConfig) template.load(ISystemConfig.ENTITY_NAME, Integer.valueOf(classID));
		config.setValue(configValue);
		
		try {
			template.callExecutor(new IMetaDBTemplateExecutor (){ 
				 public void doInTransaction(IMetaDBContext iMetaDBContext)
				 {                    
					 config.save();
				 }
			 });
		} catch (Exception e) {                        
			LOGGER.debug("编辑系统配置失败",e);
			throw new RuntimeException("编辑系统配置失败",e);
		}
		
   }
	
}
