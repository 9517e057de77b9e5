/*
 * Struts 2 action that shows and edits the configuration tree of one system code, "DEFAULT" unless
 * the request sets another. getSystemConfig fills configMap with three levels: "headerItem" maps
 * to the top rows, each top row's key maps to its children, and each child's key maps to its own
 * children. modifySystemConfig applies the posted id and value arrays through SystemConfigContext,
 * then rebuilds the same map for the view.
 */
package com.obdenix.spirit.web.system;

import com.opensymphony.xwork2.ActionSupport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemConfigAction extends ActionSupport {

	private Map configMap=new HashMap();
	private String systemCode="DEFAULT";
	/**
	 * Filled from request parameters together with configValue; the two arrays must line up by
	 * index.
	 */
	private String[] classID;
	private String[] configValue;
	
	public String[] getClassID() {
		return classID;
	}

	public String[] getConfigValue() {
		return configValue;
	}

	public String getSystemCode() {
		return systemCode;
	}

	public Map getConfigMap() {
		return configMap;
	}

	public void setConfigMap(Map configMap) {
		this.configMap = configMap;
	}

	public void setSystemCode(String systemCode) {
		this.systemCode = systemCode;
	}
	
	public void setClassID(String[] classID) {
		this.classID = classID;
	}

	public void setConfigValue(String[] configValue) {
		this.configValue = configValue;
	}

	public String getSystemConfig()
	{
		SystemConfigContext configAPI = SystemConfigContext.getInstance();
		List<ISystemConfig> headItem=configAPI.getHeaderItem(systemCode);
		configMap.put("headerItem",headItem);
		// Keys share one flat map, so a child key equal to a header key, or to "headerItem",
		// overwrites the earlier list.
		for(ISystemConfig config:headItem){
			List<ISystemConfig> list=configAPI.getChildClass(config.getKey(),systemCode);
			configMap.put(config.getKey(),list);
			for(ISystemConfig child:list){
				List<ISystemConfig> configList=configAPI.getChildClass(child.getKey(),systemCode);
				configMap.put(child.getKey(),configList);
			}
		}
		
		// Result name that Struts maps to the configuration page.
		return "systemconfig";
	}
	public String modifySystemConfig(){
		SystemConfigContext configAPI = SystemConfigContext.getInstance();
		configAPI.modifySystemConfig(classID,configValue);
		// Rebuilds the map after saving, so the page shows the stored values.
		return getSystemConfig();
	}

}
