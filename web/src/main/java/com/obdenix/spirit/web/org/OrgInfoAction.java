/*
 * Backs the organization management page: a unit tree, an employee table for the selected node,
 * and edits to units and employee links. getResult picks the raw IEmployee objects from orgId and
 * searchId, and tableBatch then turns each one into a row map with user properties and position
 * links. genTree starts from the finder's root and hands off to genChildren, which lays out child
 * units, positions and teams, plus an unassigned-employees node under root id "99999". Each edit
 * method queues its changes on an IOrgUpdater from OrgFactory and calls flush once at the end. The
 * helpers walk unit subtrees recursively with level=1 path queries.
 */
package com.obdenix.spirit.web.org;

import com.obdenix.spirit.org.client.OrgFactory;
import com.obdenix.spirit.org.core.IEmployee;
import com.obdenix.spirit.org.core.IOrgFinder;
import com.obdenix.spirit.org.core.IOrgObject;
import com.obdenix.spirit.org.core.IOrgUpdater;
import com.obdenix.spirit.org.core.IUnit;
import com.obdenix.spirit.um.NoSuchUserException;
import com.obdenix.spirit.um.client.UMClient;
import com.obdenix.spirit.um.client.UMFactory;
import com.obdenix.spirit.webcontrol.table.ICheckBoxPluginAware;
import com.obdenix.spirit.webcontrol.table.ITableAware;
import com.obdenix.spirit.webcontrol.table.ITableBatch;
import com.obdenix.spirit.webcontrol.tree.ITreeAware;
import com.obdenix.spirit.webcontrol.tree.TreeNode;
import com.obdenix.spirit.webcontrol.utils.FormatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.util.JavaScriptUtils;

public class OrgInfoAction implements ITreeAware,ITableAware,ICheckBoxPluginAware,ITableBatch {

	/**
	 * Returns IEmployee objects, not row maps; tableBatch builds the displayed rows from them
	 * afterwards.
	 */
	public Object getResult(Map<String, String> param,
			HttpServletRequest request) throws Exception {
		String orgId = param.get("orgId");
		String searchId=param.get("searchId");
		IOrgFinder finder=OrgFactory.getOrgFinder();
		UMClient umClient=UMFactory.getUMClient();
		List children=new ArrayList();
		List result=new ArrayList();

         // A blank orgId, or root id "99999" with no searchId, lists every employee through the
         // "%" name pattern. With orgId "99999" and searchId "E1", this test fails and the
         // searchId branch runs instead.
         if (StringUtils.isBlank(orgId) || (StringUtils.isBlank(searchId) && orgId.equals("99999"))) {
             children=finder.findEmployeesByName("%",true);
        }else if(orgId.equals("00000")){  //未分配员工
             // "00000" is the id given to the unassigned-employees tree node by genChildren.
             children = finder.getUnassignedEmployees();
        } else if (StringUtils.isBlank(searchId) && !orgId.equals("00000")) {
             children=getOrgEmployee(orgId);
        }else if(StringUtils.isNotBlank(searchId)){ //点击查看组织结构显示出所选择员工
            // The searched employee goes straight into result and children stays empty, so the
            // filter loop below never sees it.
            IEmployee employee=(IEmployee)finder.getOrgObject(searchId);
            if(null!=employee){
                result.add(employee);
            }
        }

        // nameSet holds the ids already accepted. getOrgEmployee returns an employee once for each
        // position or team holding them, so duplicates are dropped here.
        Set nameSet = new HashSet();
        String logonNameFilter=param.get("logonName");
        String nameFilter=param.get("name");
        for (int i = 0, size = children.size(); i < size; i++) {
            Object c = children.get(i);
            Map map = new HashMap();
            IEmployee e = (IEmployee)c;
            map.putAll(FormatUtils.beanToMap(e));
            map.put("objid",e.getId());
            Map<String,String> propertyMap=new HashMap<String,String>();
            // Employees without a user account raise NoSuchUserException; propertyMap then stays
            // empty and only the bean fields are used.
            try{
                propertyMap = umClient.getUserProperties(e.getUserId());
            }catch (NoSuchUserException e1){}//没有用户账号的员工没有属性
            map.putAll(propertyMap);
            if(nameSet.contains(e.getId()))//排除重复的数据
                continue;
            // logonName is a case-sensitive substring match on the "name" entry, which may come
            // from the bean fields or be overwritten by a user property of the same key.
            if(StringUtils.isNotBlank(logonNameFilter)){
                String name=(String)map.get("name");
                if(!name.contains(logonNameFilter))
                    continue;
            }
            // Once a name filter is set, employees without a "姓名" user property are excluded.
            if(StringUtils.isNotBlank(nameFilter)){
                String name=(String)map.get("姓名");
                if(name==null || !name.contains(nameFilter))
                    continue;
            }
            nameSet.add(e.getId());
            result.add(e);
        }
        return result;
	}

    /**
     * Builds one row map per employee for the table. Properties are loaded only when hasUser
     * reports an account, so accounts that are missing cause no exception here.
     */
    public List tableBatch(List children, Map params, HttpServletRequest request) throws Exception {
        IOrgFinder finder=OrgFactory.getOrgFinder();
        UMClient client=UMFactory.getUMClient();
        List result=new ArrayList();
        for (Object c : children) {
			Map map = new HashMap();
            IEmployee e = (IEmployee)c;
			map.putAll(FormatUtils.beanToMap(e));
			map.put("objid",e.getId());
            if(client.hasUser(e.getUserId())){
            Map<String,String> propertyMap = client.getUserProperties(e.getUserId());
            map.putAll(propertyMap);
            }
            String position="";
            // level=1 restricts this to the positions and teams that hold the employee directly.
            // For two such posts A and B, the cell becomes "<a ...>A</a>&nbsp;<a ...>B</a>".
            List<IOrgObject> positions=finder.findOrgObjectsByPath(e, "UP(orgtype in ['position','team'];level=1)");
            for (int i=0;i<positions.size();i++) {
                IOrgObject p=positions.get(i);
                position+="<a href='#' title='";
                // The title shows the unit path from getPositionDesp. It and the name are
                // HTML-escaped because they go into an attribute and into link text.
                position+=HtmlUtils.htmlEscape(getPositionDesp(p.getId(),null));
                position+="'>"+HtmlUtils.htmlEscape(p.getName())+"</a>";
                if(i!=positions.size()-1){
                    position+="&nbsp;";
                }
            }
            map.put("position",position);
			result.add(map);
		}
        return result;

    }


	public String setDefaultOrderBy(Map<String, String> map,
			HttpServletRequest request) throws Exception {
		return null;
	}
	/**
	 * A throwaway root node gathers the first level. Only its children are attached to treeNode,
	 * so the root itself is never shown.
	 */
	public void genTree(TreeNode treeNode, Map<String, String> param,
			HttpServletRequest request) throws Exception {
		IOrgFinder finder=OrgFactory.getOrgFinder();
		IUnit root=finder.getRoot();
		TreeNode rootNode = new TreeNode(root.getId(),"");
		rootNode.setIcon("stk_tree_icon_dept");
		rootNode.setGenChildren(true);
		genChildren(rootNode, param, request);
		treeNode.setChildren(rootNode.getChildren());
	}

	/**
	 * Expands one tree node by one level, using the node id as the org object id. Every child is
	 * cast to IUnit. Children are grouped so that units come first, then positions, then teams,
	 * whatever order the finder returns. Any other unit type is dropped.
	 */
	public void genChildren(TreeNode treeNode, Map<String, String> param,
			HttpServletRequest request) throws Exception{
		IOrgFinder finder=OrgFactory.getOrgFinder();
		IOrgObject root=finder.getOrgObject(treeNode.getId());
		String html ="";
		List<IOrgObject> children=finder.findOrgObjectsByPath(root,"DOWN(orgtype in ['unit','team','position'];level=1)");
		List<TreeNode> unit = new ArrayList<TreeNode>();
        List<TreeNode> position = new ArrayList<TreeNode>();
		List<TreeNode> team = new ArrayList<TreeNode>();
		for(IOrgObject o:children){
			IUnit unitObject=(IUnit)o;
			// Each argument is JavaScript-escaped so it stays inside its string literal. The whole
			// href is then HTML-escaped because it sits inside a double-quoted attribute.
			String onclick="showOrg('"+JavaScriptUtils.javaScriptEscape(o.getId())+"','"+JavaScriptUtils.javaScriptEscape(o.getName())+"','"+JavaScriptUtils.javaScriptEscape(unitObject.getUnitType())+"','"+JavaScriptUtils.javaScriptEscape(treeNode.getId())+"','"+JavaScriptUtils.javaScriptEscape(o.getDescription())+"')";
			html ="<a href=\""+HtmlUtils.htmlEscape("javascript:"+onclick)+"\">"+HtmlUtils.htmlEscape(o.getName());
			html += "</a>";
			TreeNode childNode = new TreeNode(o.getId(),html);
			
			if(unitObject.getUnitType().equals(IUnit.UnitType.UNIT.toString())){
				childNode.setIcon("stk_tree_icon_dept");
				// Only units are marked to generate children, so positions and teams appear as
				// leaves.
				childNode.setGenChildren(true);
				unit.add(childNode);
			}else if(unitObject.getUnitType().equals(IUnit.UnitType.POSITION.toString())){
				childNode.setIcon("stk_tree_icon_position");
                position.add(childNode);
			}else if(unitObject.getUnitType().equals(IUnit.UnitType.TEAM.toString())){
				childNode.setIcon("stk_tree_icon_team");
                team.add(childNode);
			}
		}
		
		for (TreeNode node :unit){
			treeNode.addChildren(node);
		}
        for (TreeNode node:position){
            treeNode.addChildren(node);
        }
		for (TreeNode node:team){
			treeNode.addChildren(node);
		}
        //根节点下显示未分配员工，unassigned为0时不显示
        if ("99999".equals(treeNode.getId()) && !"0".equals(param.get("unassigned"))) {
            int count=finder.getUnassignedEmployees().size();
            TreeNode unassigned=new TreeNode("00000","<a href=javascript:showOrg('00000','未分配员工','unassigned')>未分配员工("+count+")</a>");
            unassigned.setIcon("stk_tree_icon_unassigned");
            treeNode.addChildren(unassigned);
        }

	}
    /**
     * employees is a comma-separated list of ids, each trimmed. Every employee is linked under
     * orgSelect by an UNDERLINE relationship. With type "1" the link to currentOrgId is also
     * removed, which makes it a move; any other type adds the link and keeps the old one.
     * currentOrgId is read only when type is "1".
     */
    public static boolean moveEmployee(Map<String, String> param, HttpServletRequest request) throws Exception {
        String type=param.get("type");
        String employees=param.get("employees");
        String [] employeeIds = employees.split(",");
        String unitId=param.get("orgSelect").trim();

        IOrgFinder finder = OrgFactory.getOrgFinder();
        IOrgUpdater updater = OrgFactory.getOrgUpdater();

        IUnit unit = (IUnit) finder.getOrgObject(unitId);
        for (String empId : employeeIds) {
            IEmployee emp=(IEmployee)finder.getOrgObject(empId.trim());
            updater.addRelationShip(unit, emp, "UNDERLINE");
            if("1".equals(type)){
                String currentOrgId=param.get("currentOrgId").trim();
                IUnit currentUnit=(IUnit)finder.getOrgObject(currentOrgId);
                updater.deleteRelationship(currentUnit,emp,null);
            }
        }
        updater.flush();
        return true;
    }



    @Override
    public Boolean callCheckBoxPlugin(List<Map> data, Map param, HttpServletRequest request) throws Exception {
        IOrgUpdater updater=OrgFactory.getOrgUpdater();
        IOrgFinder finder=OrgFactory.getOrgFinder();
        String type=(String)param.get("type");
        String orgId=(String)param.get("orgId");
        IUnit unit=(IUnit)finder.getOrgObject(orgId);
        for (Map o:data) {
            String empId = (String)o.get("objid");
            IEmployee emp=(IEmployee)finder.getOrgObject(empId.trim());
            if("unbind".equalsIgnoreCase(type)){
                updater.deleteRelationship(unit,emp,null);
            }
        }
        updater.flush();
        return true;
    }

    /**
     * Deletion is refused while any direct child unit, team or position exists. The check does not
     * look for employees.
     */
    public boolean deleteOrg(Map param, HttpServletRequest request) {
        IOrgFinder finder=OrgFactory.getOrgFinder();
        String orgId=(String)param.get("orgId");
        IOrgObject orgObject=finder.getOrgObject(orgId);
        //检验是否存在下级结构
        List<IOrgObject> children=finder.findOrgObjectsByPath(orgObject,"DOWN(orgtype in ['unit','team','position'];level=1)");
        if(children.size()>0){
            throw new RuntimeException("该结构存在下级结构，无法删除。请先其删除子部门/岗位/组。");
        }
        IOrgUpdater updater=OrgFactory.getOrgUpdater();
        updater.deleteObject(orgObject,true);
        updater.flush();
        return true;
    }

    /**
     * Keeps the unit's current type and replaces only its name and description.
     */
    public Boolean modifyOrg(Map param, HttpServletRequest request) {
        String orgId=(String)param.get("orgId");
        String orgName=(String)param.get("orgName");
        String orgDesc=(String)param.get("orgDesc");

        IOrgFinder finder = OrgFactory.getOrgFinder();
        IUnit unit= (IUnit) finder.getOrgObject(orgId);
        IOrgUpdater updater = OrgFactory.getOrgUpdater();
        updater.updateUnit(unit,orgName,unit.getUnitType(),orgDesc);
        updater.flush();
        return true;
    }

    /**
     * Creates the new unit with the given type, then links it under orgId. Both steps are written
     * in a single flush.
     */
    public Boolean addSubOrg(Map param, HttpServletRequest request) {
        String orgType = (String)param.get("orgType");
        String orgId = (String)param.get("orgId");
        String orgName = (String)param.get("orgName");
        String orgDesc = (String)param.get("orgDesc");
        IOrgFinder finder=OrgFactory.getOrgFinder();
        IUnit parent=(IUnit) finder.getOrgObject(orgId);
        IOrgUpdater updater=OrgFactory.getOrgUpdater();
        IUnit unit = updater.addUnit(orgName, orgType, orgDesc);
        updater.addRelationShip(parent,unit, "UNDERLINE");
        updater.flush();
        return true;
    }

    /**
     * isInservice "1" sets the employee in service; any other value, null included, sets it out of
     * service. The returned boolean matches the state just written.
     */
    public Boolean changeInservice(Map param,HttpServletRequest request){
        String orgid = (String) param.get("orgid");
        String isInservice=(String) param.get("isInservice");
        IOrgFinder finder =OrgFactory.getOrgFinder();
        IEmployee emp=(IEmployee)finder.getOrgObject(orgid);
        IOrgUpdater updater=OrgFactory.getOrgUpdater();
        updater.updateEmployee(emp,null,null,"","1".equals(isInservice));
        updater.flush();
        return "1".equals(isInservice);
    }

    //获取当前组织结构下员工总数
    private int getOrgCount(String orgId) {
        int count=0;
        IOrgFinder finder = OrgFactory.getOrgFinder();
        IUnit orgObject = (IUnit)finder.getOrgObject(orgId);
        if (orgObject.getUnitType().equals(IUnit.UnitType.UNIT.toString())) {
            List units=finder.findOrgObjectsByPath(orgObject,"DOWN(orgtype in ['unit','position','team'];level=1)");
            for(Object unit:units){
                IUnit unitObject=(IUnit)unit;
                if(unitObject.getUnitType().equalsIgnoreCase("unit")){
                    count+=getOrgCount(unitObject.getId());
                }else{
                    count+=finder.findOrgObjectsByPath(unitObject,"DOWN(orgtype='employee';level=1)").size();
                }
            }
        }else{
            count=finder.findOrgObjectsByPath(orgObject,"DOWN(orgtype='employee';level=1)").size();
        }
        return count;
    }


    //根据结构ID获取当前结构下的所有员工
    private List getOrgEmployee(String orgId){
        List result=new ArrayList();
        IOrgFinder finder = OrgFactory.getOrgFinder();
        if(StringUtils.isBlank(orgId)){
            return result;
        }
        IUnit orgObject = (IUnit)finder.getOrgObject(orgId);
        if (orgObject.getUnitType().equals(IUnit.UnitType.UNIT.toString())) {
            List units=finder.findOrgObjectsByPath(orgObject,"DOWN(orgtype in ['unit','position','team'];level=1)");
            for(Object unit:units){
                IUnit unitObject=(IUnit)unit;
                if(unitObject.getUnitType().equalsIgnoreCase("unit")){
                    result.addAll(getOrgEmployee(unitObject.getId()));
                }else{
                    result.addAll(finder.findOrgObjectsByPath(unitObject,"DOWN(orgtype='employee';level=1)"));
                }
            }
        }else{
            result.addAll(finder.findOrgObjectsByPath(orgObject,"DOWN(orgtype='employee';level=1)"));
        }
        return result;
    }

    /**
     * Builds the chain of ancestor units by stepping UP one level per call and prepending "name ->
     * ". It stops at root "99999" or when no parent unit exists. For a position under B, under A,
     * under root, the result is "A -> B -> ". The root name is never included, and a position
     * directly under root gives "".
     */
    public String getPositionDesp(String orgId,StringBuilder sb){
       if(sb==null){
           sb=new StringBuilder();
       }
       IOrgFinder finder = OrgFactory.getOrgFinder();
       IUnit orgObject = (IUnit)finder.getOrgObject(orgId);
       List units=finder.findOrgObjectsByPath(orgObject,"UP(orgtype = 'unit';level=1)");
       if(!units.isEmpty()){
           IUnit unit=(IUnit)units.get(0);
           if(!unit.getId().equals("99999")){
               sb.insert(0, unit.getName()+" -> ");
               getPositionDesp(unit.getId(),sb);
           }
       }
       return sb.toString();
    }

}
