/*
 * Serves an organisation tree and an employee table for choosing users. genTree starts at the
 * finder's root and delegates to genChildren, which lists one level of units, positions and teams
 * as javascript links, plus an unassigned-employees node under root id 99999. getResult picks the
 * employee list from orgId and searchId, then filters it and removes repeated names; tableBatch
 * turns each employee into a row map with user properties and an HTML list of positions. Org data
 * comes from OrgFactory's finder and user properties from UMFactory's client, fetched afresh in
 * each method.
 */
package com.obdenix.spirit.web.common;

import com.obdenix.spirit.org.client.OrgFactory;
import com.obdenix.spirit.org.core.IEmployee;
import com.obdenix.spirit.org.core.IOrgFinder;
import com.obdenix.spirit.org.core.IOrgObject;
import com.obdenix.spirit.org.core.IUnit;
import com.obdenix.spirit.um.client.UMClient;
import com.obdenix.spirit.um.client.UMFactory;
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

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class UmSelectAction implements ITreeAware, ITableAware, ITableBatch {
    @Override
    public Object getResult(Map<String, String> params, HttpServletRequest request) throws Exception {
        String orgId = params.get("orgId");
        String searchId = params.get("searchId");
        IOrgFinder finder = OrgFactory.getOrgFinder();
        UMClient umClient = UMFactory.getUMClient();
        List children = new ArrayList();
        List result = new ArrayList();

        // Blank orgId, or root 99999 with no searchId, lists every employee via the "%" pattern.
        // 00000 is the unassigned node from genChildren and wins even when searchId is set.
        // Otherwise a blank searchId walks the chosen org, and a non-blank one looks up a single
        // object.
        if (StringUtils.isBlank(orgId) || (StringUtils.isBlank(searchId) && orgId.equals("99999"))) {
            children = finder.findEmployeesByName("%", true);
        } else if (orgId.equals("00000")) {
            children = finder.getUnassignedEmployees();
        } else if (StringUtils.isBlank(searchId) && !orgId.equals("00000")) {
            children = getOrgEmployee(orgId);
        } else if (StringUtils.isNotBlank(searchId)) {
            // A searched employee goes straight into result; children stays empty, so the filters
            // and name check below never apply to it.
            IEmployee employee = (IEmployee) finder.getOrgObject(searchId);
            if (employee != null) {
                result.add(employee);
            }
        }
        // Keeps the first employee per display name; later employees with the same name are
        // skipped even if they are different people.
        Set nameSet = new HashSet();
        String logonName = params.get("logonName");
        String name = params.get("name");

        int childrenSize = children.size();
        for (int i = 0; i < childrenSize; i++) {
            try {
                Object c = children.get(i);
                Map map = new HashMap();
                IEmployee e = (IEmployee) c;
                map.putAll(FormatUtils.beanToMap(e));
                map.put("objid", e.getId());
                // An employee without a user record has no properties, as in tableBatch.
                Map<String, String> propertyMap = new HashMap<String, String>();
                if (umClient.hasUser(e.getUserId())) {
                    propertyMap = umClient.getUserProperties(e.getUserId());
                }
                map.putAll(propertyMap);
                if (nameSet.contains(e.getName())) {
                    continue;
                }
                // User properties were merged after the bean values, so "name" here may come from
                // either; the match is a case-sensitive substring test.
                if (StringUtils.isNotBlank(logonName)) {
                    if (!((String) map.get("name")).contains(logonName)) {
                        continue;
                    }
                }

                // When a name filter is given, employees lacking the 姓名 property are excluded.
                if (StringUtils.isNotBlank(name)) {
                    if (map.get("姓名") == null || !((String) map.get("姓名")).contains(name)) {
                        continue;
                    }
                }
                // The name is recorded only after all filters pass, so a filtered-out employee
                // does not block a later one with the same name.
                nameSet.add(e.getName());
                result.add(e);
            } catch (Exception e) {
                throw e;
            }
        }

        // Holds the IEmployee objects, not the maps built above; those maps serve only the
        // filters, and tableBatch builds rows again.
        return result;
    }

    @Override
    public List tableBatch(List children, Map params, HttpServletRequest request) throws Exception {
        IOrgFinder finder = OrgFactory.getOrgFinder();
        UMClient client = UMFactory.getUMClient();
        List result = new ArrayList();
        for (Object c : children) {
            Map map = new HashMap();
            IEmployee e = (IEmployee) c;
            map.putAll(FormatUtils.beanToMap(e));
            map.put("objid", e.getName());
            if (client.hasUser(e.getUserId())) {
                Map<String, String> propertyMap = client.getUserProperties(e.getUserId());
                map.putAll(propertyMap);
            }
            String position = "";
            // Each directly held position or team becomes a link. Its tooltip is the unit path
            // from getPositionDesp, and the links are separated by &nbsp;.
            List<IOrgObject> positions = finder.findOrgObjectsByPath(e, "UP(orgtype in ['position','team'];level=1)");
            for (int i = 0; i < positions.size(); i++) {
                IOrgObject p = positions.get(i);
                position += "<a href='#' title=\"";
                position += StringEscapeUtils.escapeHtml(getPositionDesp(p.getId(), null));
                position += "\">" + StringEscapeUtils.escapeHtml(p.getName()) + "</a>";
                // No separator follows the last link; one position gives a single link, and none
                // gives an empty string.
                if (i != positions.size() - 1) {
                    position += "&nbsp;";
                }
            }
            map.put("position", position);
            result.add(map);
        }
        return result;
    }

    @Override
    public String setDefaultOrderBy(Map<String, String> paramMap, HttpServletRequest request) throws Exception {
        return null;
    }

    @Override
    public void genTree(TreeNode treeNode, Map<String, String> paramMap, HttpServletRequest request) throws Exception {
        IOrgFinder finder = OrgFactory.getOrgFinder();
        IUnit root = finder.getRoot();
        TreeNode rootNode = new TreeNode(root.getId(), "");
        rootNode.setIcon("stk_tree_icon_dept");
        rootNode.setGenChildren(true);
        genChildren(rootNode, paramMap, request);
        treeNode.setChildren(rootNode.getChildren());
    }

    @Override
    public void genChildren(TreeNode treeNode, Map<String, String> paramMap, HttpServletRequest request) throws Exception {
        // The request id prefixes the click handler, e.g. "sel-1" becomes "sel1_func_showOrg";
        // without an id, plain showOrg is called.
        String id = paramMap.get("id");
        String funcName;
        if (StringUtils.isNotBlank(id)) {
            funcName = jsIdentifier(id) + "_func_showOrg";
        } else {
            funcName = "showOrg";
        }
        IOrgFinder finder = OrgFactory.getOrgFinder();
        IOrgObject root = finder.getOrgObject(treeNode.getId());
        List<IOrgObject> children = finder.findOrgObjectsByPath(root, "DOWN(orgtype in ['unit','team','position'];level=1)");
        List<TreeNode> unit = new ArrayList<TreeNode>();
        List<TreeNode> position = new ArrayList<TreeNode>();
        List<TreeNode> team = new ArrayList<TreeNode>();

        for (IOrgObject o : children) {
            IUnit unitObject = (IUnit) o;
            // Each argument is escaped for JavaScript and then HTML because it sits in a quoted JS
            // string inside an href attribute.
            String html = "<a href=\"javascript:" + funcName + "('" + jsArg(o.getId()) + "','" + jsArg(o.getName()) + "','" + jsArg(unitObject.getUnitType()) + "','" + jsArg(treeNode.getId()) + "','" + jsArg(o.getDescription()) + "')\">" + StringEscapeUtils.escapeHtml(o.getName());
            html += "</a>";
            TreeNode childNode = new TreeNode(o.getId(), html);
            // Only units are expandable; positions and teams are leaves, and children of any other
            // type are dropped.
            if (unitObject.getUnitType().equals(IUnit.UnitType.UNIT.toString())) {
                childNode.setIcon("stk_tree_icon_dept");
                childNode.setGenChildren(true);
                unit.add(childNode);
            } else if (unitObject.getUnitType().equals(IUnit.UnitType.POSITION.toString())) {
                childNode.setIcon("stk_tree_icon_position");
                position.add(childNode);
            } else if (unitObject.getUnitType().equals(IUnit.UnitType.TEAM.toString())) {
                childNode.setIcon("stk_tree_icon_team");
                team.add(childNode);
            }
        }

        // Children are added grouped as units, then positions, then teams, each group in the
        // finder's order.
        for (TreeNode node : unit) {
            treeNode.addChildren(node);
        }

        for (TreeNode node : position) {
            treeNode.addChildren(node);
        }

        for (TreeNode node : team) {
            treeNode.addChildren(node);
        }

        // Only the root gets the unassigned node; with 3 such employees the label ends "(3)", and
        // its id 00000 matches getResult's branch.
        if ("99999".equals(treeNode.getId())) {
            int count = finder.getUnassignedEmployees().size();
            TreeNode unassigned = new TreeNode("00000", "<a href=javascript:" + funcName + "('00000','未分配员工','unassigned')>未分配员工(" + count + ")</a>");
            unassigned.setIcon("stk_tree_icon_unassigned");
            treeNode.addChildren(unassigned);
        }
    }

    /**
     * For a unit, recurses into sub-units and collects the direct employees of each position or
     * team, so employees attached directly to a unit are not included. For a position or team,
     * returns its direct employees; repeats across positions are left for getResult's name check.
     */
    private List getOrgEmployee(String orgId) {
        List result = new ArrayList();
        IOrgFinder finder = OrgFactory.getOrgFinder();
        if (StringUtils.isBlank(orgId)) {
            return result;
        }
        IUnit orgObject = (IUnit) finder.getOrgObject(orgId);
        if (orgObject.getUnitType().equals(IUnit.UnitType.UNIT.toString())) {
            List units = finder.findOrgObjectsByPath(orgObject, "DOWN(orgtype in ['unit','position','team'];level=1)");
            for (Object unit : units) {
                IUnit unitObject = (IUnit) unit;
                if (unitObject.getUnitType().equalsIgnoreCase("unit")) {
                    result.addAll(getOrgEmployee(unitObject.getId()));
                } else {
                    result.addAll(finder.findOrgObjectsByPath(unitObject, "DOWN(orgtype='employee';level=1)"));
                }
            }
        } else {
            result.addAll(finder.findOrgObjectsByPath(orgObject, "DOWN(orgtype='employee';level=1)"));
        }

        return result;
    }

    /**
     * For example, a"b becomes a\"b and then a\&quot;b; the browser decodes the attribute back to
     * a\"b, which JavaScript reads as a"b.
     */
    private String jsArg(String value) {
        return StringEscapeUtils.escapeHtml(StringEscapeUtils.escapeJavaScript(value));
    }

    /**
     * Keeps only letters, digits, _ and $, so "org-12.a" becomes "org12a".
     */
    private String jsIdentifier(String value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '_' || c == '$') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Walks up parent units, inserting each name at the front, until root 99999 or no parent. A
     * position under Dev, itself under Tech under the root, gives "Tech -> Dev -> ". The recursive
     * call fills the same builder, so its return value is not needed.
     */
    private String getPositionDesp(String orgId, StringBuilder sb) {
        if (sb == null) {
            sb = new StringBuilder();
        }
        IOrgFinder finder = OrgFactory.getOrgFinder();
        IUnit orgObject = (IUnit) finder.getOrgObject(orgId);
        List units = finder.findOrgObjectsByPath(orgObject, "UP(orgtype = 'unit';level=1)");
        if (!units.isEmpty()) {
            IUnit unit = (IUnit) units.get(0);
            if (!unit.getId().equals("99999")) {
                sb.insert(0, unit.getName() + " -> ");
                getPositionDesp(unit.getId(), sb);
            }
        }
        return sb.toString();
    }
}
