/*
 * Singleton service for reading and changing SPRT_SYSCONFIG rows through MetaDBTemplate. Reads
 * filter on the upper-cased system code plus a parent class or item name. Edits load a row by
 * numeric id and save its new value, and additions create a new row and save it. Each save runs
 * inside a template executor callback, and database failures are rethrown as RuntimeException.
 */
package com.obdenix.spirit.web.system;

import com.obdenix.base.metadb.IMetaDBContext;
import com.obdenix.base.metadb.IMetaDBTemplateExecutor;
import com.obdenix.base.metadb.MetaDBTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SystemConfigAPI{
    private static SystemConfigAPI instance=null;
    private SystemConfigAPI()
    {
    }
    /**
     * Synchronized, so concurrent first calls still share one lazily created instance.
     */
    public static synchronized SystemConfigAPI getInstance()
    {
        if (instance == null) {
            instance = new SystemConfigAPI();
        }
        return instance;

    }

    /**
     * Returns only the item names of the top-level ("headerItem") rows, not the config objects
     * themselves. A null sysCode throws NullPointerException.
     */
    public List<String> getHeaderItem(String sysCode){
        List<ISystemConfig> configList=getSystemConfigInfo("headerItem",sysCode.toUpperCase());
        List<String> itemNames=new ArrayList<String>();
        Iterator<ISystemConfig> iterator=configList.iterator();
        while(iterator.hasNext()){
            ISystemConfig config=iterator.next();
            itemNames.add(config.getItem());
        }
        return itemNames;
    }

    /**
     * Children of a row are the rows whose parentclass equals that row's key.
     */
    public List<ISystemConfig> getChildClass(String parentClass, String sysCode)
    {
        return getSystemConfigInfo(parentClass,sysCode.toUpperCase());
    }

    /**
     * The two arrays are parallel: classID[i] receives configValue[i]. A shorter configValue
     * throws ArrayIndexOutOfBoundsException partway through. Each edit saves on its own, so edits
     * already made stay saved.
     */
    public void modifySystemConfig(String[] classID, String[] configValue){
        for (int i=0; i<classID.length;i++){
            editSystemConfig(classID[i],configValue[i]);
        }
    }

    /**
     * Matches on the item name, not the key. It returns the first matching row, or null when none
     * match.
     */
    public ISystemConfig getConfigItem(String sysCode, String configName)
    {
        MetaDBTemplate template = new MetaDBTemplate();
        ISystemConfig config=null;
        Map paramMap = new HashMap();
        paramMap.put("systemcode",sysCode.toUpperCase());
        paramMap.put("configName",configName);
        try {
            List<ISystemConfig> configList = template.query(ISystemConfig.ENTITY_NAME,"syscode=:systemcode and item=:configName",paramMap);
            if(configList!=null && !configList.isEmpty())
            {
                config=configList.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("获取系统配置失败",e);
        }
        return config;
    }

    /**
     * Upper-casing again is harmless when callers have already done it. The empty list is replaced
     * by the template's result, which these lines do not check for null.
     */
    public List<ISystemConfig> getSystemConfigInfo(String parentClass, String sysCode)
        {
            MetaDBTemplate template = new MetaDBTemplate();
            List<ISystemConfig> configList=new ArrayList<ISystemConfig>();
            Map paramMap = new HashMap();
            paramMap.put("systemcode",sysCode.toUpperCase());
            paramMap.put("parent",parentClass);
            try {
                configList = template.query(ISystemConfig.ENTITY_NAME,"syscode=:systemcode and parentclass=:parent",paramMap);

            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("获取系统配置失败",e);
            }
            return configList;
    }

   public void editSystemConfig(String classID,final String configValue){
        MetaDBTemplate template = new MetaDBTemplate();
        // classID must be a decimal integer; otherwise Integer.valueOf throws
        // NumberFormatException before the try block, so it is not wrapped.
        final ISystemConfig config = (ISystemConfig) template.load(ISystemConfig.ENTITY_NAME, Integer.valueOf(classID));
        // The new value is set outside the executor and saved inside it.
        config.setValue(configValue);

       try {
            template.callExecutor(new IMetaDBTemplateExecutor (){
                 public void doInTransaction(IMetaDBContext iMetaDBContext)
                 {
                      config.save();
                  }
              });
         } catch (Exception e) {
             e.printStackTrace();
             throw new RuntimeException("编辑系统配置失败",e);
        }
   }

   /**
    * Creates a top-level header row with only item, upper-cased syscode and parentclass
    * "headerItem" set.
    */
   public void addItem(String item, String syscode){
       MetaDBTemplate template = new MetaDBTemplate();
       final ISystemConfig config=(ISystemConfig)template.createNewMetaObject(ISystemConfig.ENTITY_NAME);
       config.setItem(item);
       config.setSyscode(syscode.toUpperCase());
       config.setParentclass("headerItem");

       try {
           template.callExecutor(new IMetaDBTemplateExecutor(){
               public void doInTransaction(IMetaDBContext iMetaDBContext){
               config.save();
               }
           });
       } catch (Exception e) {
           e.printStackTrace();
           throw new RuntimeException("添加系统配置失败",e);
       }
   }

   /**
    * Creates a row at any level of the tree; parentclass decides where it sits. The two booleans
    * are auto-boxed into the Boolean fields.
    */
   public void addItem(String syscode, String item, String value, String valuetype,
                       String valuebound, String parentclass,boolean canmodify, boolean canshow){
       MetaDBTemplate template = new MetaDBTemplate();
       final ISystemConfig config=(ISystemConfig)template.createNewMetaObject(ISystemConfig.ENTITY_NAME);
       config.setSyscode(syscode.toUpperCase());
       config.setItem(item);
       config.setValue(value);
       config.setValuetype(valuetype);
       config.setValuebound(valuebound);
       config.setParentclass(parentclass);
       config.setCanmodify(canmodify);
       config.setCanshow(canshow);
       try {
           template.callExecutor(new IMetaDBTemplateExecutor(){
               public void doInTransaction(IMetaDBContext iMetaDBContext){
               config.save();
               }
           });
       } catch (Exception e) {
           e.printStackTrace();
           throw new RuntimeException("添加系统配置失败",e);
       }
       
   }
}
