/*
 * Manages roles, stored as org units of type "ROLE" linked under the root. getResult lists the
 * roles as case-insensitive maps of name, objid and desc, and genTree reuses that list to render
 * one leaf per role. addRole and modifyRole check that no direct child of root has the same name
 * before writing. delRole refuses while employees sit below the role, and addUser binds employees
 * found by user name. Each change ends with a single flush.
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
import com.obdenix.spirit.webcontrol.table.ITableAware;
import com.obdenix.spirit.webcontrol.tree.ITreeAware;
import com.obdenix.spirit.webcontrol.tree.TreeNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.lang.StringUtils;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.util.JavaScriptUtils;

public class OrgRoleAction implements ITableAware, ITreeAware {
    @Override
    public Object getResult(Map<String, String> param, HttpServletRequest request) throws Exception {
        IOrgFinder finder = OrgFactory.getOrgFinder();
        IUnit root = finder.getRoot();
        // Unlike the level=1 queries used elsewhere, this path carries no level limit.
        List<IOrgObject>roles=finder.findOrgObjectsByPath(root,"DOWN(orgtype='ROLE')");
        List<Map> result =new ArrayList();
        for (IOrgObject o : roles) {
            // A CaseInsensitiveMap lets callers read these keys in any case, for example "OBJID".
            Map<String,Object> data = new CaseInsensitiveMap();
            data.put("name",o.getName());
            data.put("objid",o.getId());
            data.put("desc",o.getDescription());
            result.add(data);
        }
        return result;
    }

    @Override
    public String setDefaultOrderBy(Map<String, String> param, HttpServletRequest request) throws Exception {
        return null;
    }

    @Override
    public void genTree(TreeNode treeNode, Map<String, String> params, HttpServletRequest request) throws Exception {
        // getResult ignores its param map, so passing null is harmless. Every role is added under
        // the node given here, whatever its id.
        List<Map> result=(List<Map>)(new OrgRoleAction()).getResult(null,request);
        for (Map o:result) {
            String orgId=(String)o.get("objid");
            String name=(String)o.get("name");
            String desc = (String)o.get("desc");
            String title=(String)o.get("desc");
            // The title is escaped only when non-blank; otherwise the title attribute is left out
            // entirely.
            if(StringUtils.isNotBlank(title))
                title= HtmlUtils.htmlEscape(title);
           // The parent id is fixed to root "99999" and the type to "ROLE", the same argument
           // order genChildren uses for units.
           String link = "javascript:showOrg('"+JavaScriptUtils.javaScriptEscape(orgId)+"','"+JavaScriptUtils.javaScriptEscape(name)+"','ROLE','99999','"+JavaScriptUtils.javaScriptEscape(desc)+"')";
            TreeNode node =new TreeNode(orgId,"<a href=\""+HtmlUtils.htmlEscape(link) + "\""+(StringUtils.isNotBlank(title) ? " title=\""+title+"\"":"") +">"+HtmlUtils.htmlEscape(name)+"</a>");
            node.setIcon("stk_tree_icon_role");
            treeNode.addChildren(node);
        }
    }

    @Override
    public void genChildren(TreeNode treeNode, Map<String, String> params, HttpServletRequest request) throws Exception {

    }

    public Boolean addRole(Map<String, String> params, HttpServletRequest request) {
        String name=params.get("name");
        String desc=params.get("desc");
        IOrgFinder finder = OrgFactory.getOrgFinder();
        IUnit root = finder.getRoot();
        // The clash check matches any direct child of root with this orgname, whatever its type,
        // so an ordinary unit with the same name also blocks the add.
        IOrgObject role= finder.findOrgObjectByPath(root,"DOWN(orgname='"+ name +"';level=1)");
        if(role==null){
            IOrgUpdater updater=OrgFactory.getOrgUpdater();
            IUnit unit=updater.addUnit(name,"ROLE",desc);
            updater.addRelationShip(root,unit,"UNDERLINE");
            updater.flush();
        }else{
            throw new RuntimeException("【"+name+"】已经存在，请重新添加");
        }
        return true;
    }

    public Boolean modifyRole(Map<String, String> params, HttpServletRequest request) {
        String orgId=params.get("orgId");
        String name=params.get("name");
        String desc=params.get("desc");
        IOrgFinder finder = OrgFactory.getOrgFinder();
        IUnit root = finder.getRoot();
        IOrgObject role= finder.findOrgObjectByPath(root,"DOWN(orgname='"+ name +"';level=1)");
        // The update is allowed when no object has the name, or when the match is the role being
        // edited. Saving role R1 under its own name therefore passes.
        if(role==null||(role!=null&&role.getId().equals(orgId))){
            IOrgUpdater updater=OrgFactory.getOrgUpdater();
            IUnit unit= (IUnit) finder.getOrgObject(orgId);
            updater.updateUnit(unit,name,"ROLE",desc);
            updater.flush();
        }else{
            throw new RuntimeException("【"+name+"】已经存在，请重新添加");
        }
        return true;
    }

    public Boolean delRole(Map<String, String> params, HttpServletRequest request) {
        String orgId=params.get("orgId");
        IOrgFinder finder=OrgFactory.getOrgFinder();
        IOrgObject role = finder.getOrgObject(orgId);
        // Any employee below the role blocks deletion.
        List list = finder.findOrgObjectsByPath(role,"DOWN(orgtype='EMPLOYEE')");
        if (list.isEmpty()) {
            IOrgUpdater updater=OrgFactory.getOrgUpdater();
            updater.deleteObject(role, true);
            updater.flush();
        } else {
            throw new RuntimeException("改角色绑定了员工，无法删除");
        }
        return true;
    }

    public String addUser(Map<String, String> param, HttpServletRequest request) {
        String orgId=param.get("orgId");
        String userIds=param.get("userIds");
        // userIds is a semicolon-separated list of user names. Each is resolved to a user id, then
        // to an employee.
        String [] userArray=userIds.split(";");
        IOrgFinder finder = OrgFactory.getOrgFinder();
        IUnit unit = (IUnit)finder.getOrgObject(orgId);
        IOrgUpdater updater = OrgFactory.getOrgUpdater();
        UMClient umClient=UMFactory.getUMClient();
        int success=0;
        for (String userName : userArray) {
            String userId = umClient.getUserByName(userName);
            IEmployee employee = finder.getEmployeeByUserId(userId);
            try{
                updater.addRelationShip(unit, employee, "UNDERLINE");
                success++;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        updater.flush();
        return "成功："+success+"，总共："+userArray.length;
    }
}
