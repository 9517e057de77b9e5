/*
 * Lists the employees bound to one role and unbinds the selected ones. getResult reads the
 * EMPLOYEE objects below orgId and builds rows with the login name, ids, the "姓名" user property
 * and position links. The links are built the same way as in OrgInfoAction.tableBatch, whose
 * getPositionDesp supplies each title. callCheckBoxPlugin removes the UNDERLINE link between the
 * role and each selected employee, then flushes once.
 */
package com.obdenix.spirit.web.org;

import com.obdenix.spirit.org.client.OrgFactory;
import com.obdenix.spirit.org.core.IEmployee;
import com.obdenix.spirit.org.core.IOrgFinder;
import com.obdenix.spirit.org.core.IOrgObject;
import com.obdenix.spirit.org.core.IOrgUpdater;
import com.obdenix.spirit.org.core.IUnit;
import com.obdenix.spirit.um.client.UMClient;
import com.obdenix.spirit.um.client.UMFactory;
import com.obdenix.spirit.webcontrol.table.ICheckBoxPluginAware;
import com.obdenix.spirit.webcontrol.table.ITableAware;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.springframework.web.util.HtmlUtils;

public class OrgRoleUserAction implements ITableAware,ICheckBoxPluginAware {
    @Override
    public Object getResult(Map<String, String> param, HttpServletRequest request) throws Exception {
        String orgId = param.get("orgId");
        IOrgFinder finder = OrgFactory.getOrgFinder();
        IOrgObject root= finder.getOrgObject(        orgId);
        List<IOrgObject>users = finder.findOrgObjectsByPath(root,"DOWN(orgtype='EMPLOYEE')");
        UMClient umClient = UMFactory.getUMClient();
        List<Map> result = new ArrayList();
        for (IOrgObject o : users) {
            IEmployee e  =(IEmployee)o;
            Map<String,Object> data = new CaseInsensitiveMap();
            // Properties are fetched without the hasUser check that OrgInfoAction.tableBatch
            // performs first.
            Map propertyMap = umClient.getUserProperties(e.getUserId());
            // loginName holds the employee's org object name, while name holds the "姓名" user
            // property and is null when that property is missing.
            data.put("loginName",e.getName());
            data.put("objid",e.getId());
            data.put("userId",e.getUserId());
            data.put("name",propertyMap.get("姓名"));
            String position="";
            // Only the positions and teams directly holding the employee are listed, joined by
            // "&nbsp;". Their titles and names are HTML-escaped.
            List<IOrgObject> positions=finder.findOrgObjectsByPath(e, "UP(orgtype in ['position','team'];level=1)");
            for (int i=0;i<positions.size();i++) {
                IOrgObject p=positions.get(i);
                position+="<a href='#' title='";
                position+=HtmlUtils.htmlEscape((new OrgInfoAction()).getPositionDesp(p.getId(),null));
                position+="'>"+HtmlUtils.htmlEscape(p.getName())+"</a>";
                if(i!=positions.size()-1){
                    position+="&nbsp;";
                }
            }
            data.put("position",position);
            result.add(data);
        }
        return result;
    }

    @Override
    public String setDefaultOrderBy(Map<String, String> param, HttpServletRequest request) throws Exception {
        return null;
    }

    @Override
    public Object callCheckBoxPlugin(List<Map> data, Map param, HttpServletRequest request) throws Exception {
        String orgId=(String)param.get("orgId");
        IOrgUpdater updater = OrgFactory.getOrgUpdater();
        UMFactory.getUMClient();
        IOrgFinder finder = OrgFactory.getOrgFinder();
        IUnit unit= (IUnit) finder.getOrgObject(orgId);
        for (Map m: data) {
            // Each selected row is matched to its employee through the "userid" entry, read as a
            // string.
            IEmployee employee=finder.getEmployeeByUserId((String)m.get("userid"));
            try{
                updater.deleteRelationship(unit,employee,"UNDERLINE");
            }catch (Exception e){
                // Any failure propagates before flush, so removals already queued for earlier rows
                // are not flushed by this call.
                throw e;
            }
        }
        updater.flush();
        return true;
    }
}
