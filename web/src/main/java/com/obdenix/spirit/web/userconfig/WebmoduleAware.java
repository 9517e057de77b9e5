/*
 * Reads and writes the module portal settings of the logged-in user. initWebmodule builds a
 * WebmoduleConfig from the user config held in the session and from every active module of the
 * DEFAULT system. saveWebmodule, recoverWebmodule and saveTheme load the user's row by user id,
 * change it, save it inside a MetaDB transaction, and then put it back into the session, which is
 * what initWebmodule and loadTheme read next. Active modules are kept as one string of entries of
 * the form 'id[,width,height]', each ended by ';'.
 */
package com.obdenix.spirit.web.userconfig;

import com.obdenix.base.enumsupport.EnumItemContext;
import com.obdenix.base.metadb.IMetaDBContext;
import com.obdenix.base.metadb.IMetaDBTemplateExecutor;
import com.obdenix.base.metadb.MetaDBTemplate;
import com.obdenix.spirit.web.system.ISessionContainer;
import com.obdenix.spirit.web.system.SessionContainer;
import com.obdenix.spirit.web.webmodule.IWebmodule;
import com.obdenix.spirit.web.webmodule.IWebmoduleAware;
import com.obdenix.spirit.web.webmodule.ModuleInfo;
import com.obdenix.spirit.web.webmodule.WebmoduleConfig;
import com.obdenix.spirit.web.webmodule.WebmoduleContext;
import com.obdenix.spirit.web.webmodule.WebmoduleLayout;
import com.obdenix.spirit.webcontrol.common.FrameworkConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class WebmoduleAware implements IWebmoduleAware{
    @Override
    public WebmoduleConfig initWebmodule(HttpServletRequest request)
    {
        ISessionContainer sc= SessionContainer.getInstance(request);
        IUserConfig userConfig=sc.getUserConfig();
        if(sc==null||userConfig==null){
            return null;
        }
        WebmoduleConfig config;
        // With no stored layout type the page falls back to the 7:3 layout; otherwise the stored
        // enum item is used as a WebmoduleLayout.
        if(userConfig.getModuleLayoutType()==null){
            config=new WebmoduleConfig(WebmoduleLayout.COL_7_3);
        }else {
            config=new  WebmoduleConfig((WebmoduleLayout) userConfig.getModuleLayoutType());
        }
        // Every active module of the DEFAULT system is offered, whatever the user picked; the
        // user's choice only decides the active list built below.
        List<IWebmodule> infos=WebmoduleContext.getInstance().getWebmoduleList("DEFAULT");
        for(IWebmodule info:infos){
            config.addModule(info);
        }
        List<ModuleInfo> activeModule=new  ArrayList<ModuleInfo>();
        if(StringUtils.isNotBlank(userConfig.getModuleLayout())){
            // Parses the saved string. For example, '1,50%,200px;2;' gives module 1 at 50% by
            // 200px and module 2 with no size, and split drops the trailing empty entry after the
            // last ';'.
            String layout[]=userConfig.getModuleLayout().split(";");
            for(String sAm:layout){
                String[] arrayAm=sAm.split(",");
                ModuleInfo mi=new ModuleInfo(arrayAm[0].trim());
                // An entry with a comma is read as id, width and height, in that order.
                if(arrayAm.length>1){
                    mi.setWidth(arrayAm[1].trim());
                    mi.setHeight(arrayAm[2].trim());
                }

                activeModule.add(mi);
            }
        }
        config.setActiveModule(activeModule);
        config.setTopModule(userConfig.getTopModule());
        config.setBottomModule(userConfig.getBottomModule());
        return config;
    }

    @Override
    public void saveWebmodule(Map param,Map<String, String>[] activeModule,Integer topModule,Integer bottomModule,HttpServletRequest request) {
        // The layout parameter must be a decimal integer string, and it is parsed before the
        // session check.
        int layoutType=new Integer((String)param.get("layout"));
        ISessionContainer sc= SessionContainer.getInstance(request);
        if(sc==null||sc.getUserInfo()==null){
            return;
        }
        final IUserConfig userConfig=(IUserConfig)new MetaDBTemplate().get("SPRT_USERCONFIG","UserId",sc.getUserInfo().getUserid());
        // The integer is turned into a WebmoduleLayout item through the enum registry, using the
        // class name.
        userConfig.setModuleLayoutType(EnumItemContext.getInstance().getEnumItem("com.obdenix.spirit.web.webmodule.WebmoduleLayout",layoutType));

        String layout="";
        // Builds the string that initWebmodule parses: for {id 1, width 50%, height 200px}
        // followed by {id 2}, the result is '1,50%,200px;2;'. Width and height are written only
        // when both are non-blank.
        for(Map<String, String> am:activeModule){
            layout+=am.get("id");
            if(StringUtils.isNotBlank(am.get("width"))&&StringUtils.isNotBlank(am.get("height"))){
                layout+=","+am.get("width")+","+am.get("height");
            }
            layout+=";";
        }
        userConfig.setModuleLayout(layout);
        // A null top or bottom id leaves the previously stored value unchanged.
        if(topModule!=null){
            userConfig.setTopModule(topModule.toString());

        }
        if(bottomModule!=null){
            userConfig.setBottomModule(bottomModule.toString());
        }


        new MetaDBTemplate().callExecutor(new IMetaDBTemplateExecutor() {
            @Override
            public void doInTransaction(IMetaDBContext iMetaDBContext) {
                userConfig.save();
            }
        });

        // Refreshes the session copy so the next initWebmodule sees the saved layout without
        // reloading it.
        sc.setUserConfig(userConfig);

    }

    @Override
    public void recoverWebmodule(HttpServletRequest request) {

        ISessionContainer sc= SessionContainer.getInstance(request);
        if(sc==null||sc.getUserInfo()==null){
            return ;
        }

        final IUserConfig userConfig=(IUserConfig)new MetaDBTemplate().get("SPRT_USERCONFIG","UserId",sc.getUserInfo().getUserid());
        final String config=userConfig.getModuleLayout();
        new MetaDBTemplate().callExecutor(new IMetaDBTemplateExecutor() {
            @Override
            public void doInTransaction(IMetaDBContext iMetaDBContext) {
                String newConfig="";
                // Keeps only the id of each entry, so '1,50%,200px;2;' becomes '1;2;'. A blank
                // layout, or one with no ';', is saved as an empty string.
                if(StringUtils.isNotBlank(config)&&config.contains(";")){
                    String[] array=config.split(";");
                    for(String entry:array){
                        if(entry.contains(",")){
                            newConfig+=entry.substring(0,entry.indexOf(","));
                        }else{
                            newConfig+=entry;
                        }
                        newConfig+=";";
                    }
                }
                userConfig.setModuleLayout(newConfig);
                userConfig.save();
            }
        });
        sc.setUserConfig(userConfig);
    }

    public void saveTheme(String themeName, HttpServletRequest request){
        ISessionContainer sc= SessionContainer.getInstance(request);
        if(sc==null||sc.getUserInfo()==null){
            return;
        }

        final IUserConfig userConfig=(IUserConfig)new MetaDBTemplate().get("SPRT_USERCONFIG","UserId",sc.getUserInfo().getUserid());
        userConfig.setTheme(themeName);
        new MetaDBTemplate().callExecutor(new IMetaDBTemplateExecutor() {
            @Override
            public void doInTransaction(IMetaDBContext iMetaDBContext) {
                userConfig.save();
            }
        });

        sc.setUserConfig(userConfig);
    }

    public String loadTheme(HttpServletRequest request){

        // Starts from the framework's default-theme setting and replaces it with the user's theme
        // only when that theme is non-blank.
        String theme=(String) FrameworkConfig.getInstance().getConfig().get("default-theme");
        ISessionContainer sc= SessionContainer.getInstance(request);
        IUserConfig userConfig=sc.getUserConfig();
        if(sc==null||userConfig==null){
            return theme;
        }
        if(StringUtils.isNotBlank(userConfig.getTheme())){
            theme=userConfig.getTheme();
        }
        return theme;
    }
}
