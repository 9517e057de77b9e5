/*
 * Reads portal modules from the SPRT_WEBMODULE entity through a lazily created shared instance. It
 * provides a list of modules per system code, a single module by objid, and a map of display
 * fields for an AJAX request.
 */
package com.obdenix.spirit.web.webmodule;

import com.obdenix.base.metadb.MetaDBTemplate;
import com.obdenix.base.metadb.query.IMetaDBQuery;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.map.CaseInsensitiveMap;

public class WebmoduleContext {
    private static WebmoduleContext instance;
    public static synchronized WebmoduleContext getInstance() {
        if(instance==null){
            instance=new WebmoduleContext();
        }

        return instance;
    }


    public List<IWebmodule> getWebmoduleList(String sysCode){
        MetaDBTemplate template=new MetaDBTemplate();
        // Returns only modules in the given system whose state is '1' (WebModuleState.ACTIVE),
        // ordered by Ord.
        IMetaDBQuery query=template.createQuery("SPRT_WEBMODULE", "SysCode=:sysCode and state='1'");
        query.setParameter("sysCode",sysCode);
        query.setOrderBy("Ord");
        return query.getResult();

    }

    public IWebmodule getWebmodule(int objid){
        MetaDBTemplate template=new MetaDBTemplate();
        return (IWebmodule)template.load("SPRT_WEBMODULE", objid);
    }

    public Map getWebmoduleAjax(Map<String,String> param, HttpServletRequest request){
        // objid must be present and numeric in the request parameters. The result map ignores key
        // case, so 'IconClass' and 'iconclass' reach the same entry.
        IWebmodule wm=getInstance().getWebmodule(new Integer(param.get("objid")));
        Map result=new CaseInsensitiveMap();
        result.put("url",wm.getUrl());
        result.put("objid",wm.getId());
        result.put("iconclass",wm.getIconClass());
        result.put("name",wm.getName());
        result.put("operate",wm.getOperate());
        result.put("configfunction",wm.getConfigFunction());
        return result;
    }

}
