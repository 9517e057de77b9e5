/*
 * Builds a lazily expanded organization picker tree. genTree starts from the finder's root unit,
 * fills a temporary node through genChildren and copies that node's children into the caller's
 * node. genChildren loads one level below a node's id. It wraps positions and teams in a
 * selectable input and leaves units as plain, expandable text. The input type and name come from
 * params, defaulting to "radio" and "orgSelectID", and children are appended grouped as units,
 * then positions, then teams.
 */
package com.obdenix.spirit.web.org;

import com.obdenix.spirit.org.client.OrgFactory;
import com.obdenix.spirit.org.core.IOrgFinder;
import com.obdenix.spirit.org.core.IOrgObject;
import com.obdenix.spirit.org.core.IUnit;
import com.obdenix.spirit.webcontrol.tree.ITreeAware;
import com.obdenix.spirit.webcontrol.tree.TreeNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.util.HtmlUtils;

public class OrgSelectTree implements ITreeAware {
    @Override
    public void genTree(TreeNode treeNode, Map<String, String> params, HttpServletRequest request) throws Exception {
        IOrgFinder orgFinder = OrgFactory.getOrgFinder();
        IUnit root = orgFinder.getRoot();
        // The temporary root has an empty label because only its children reach treeNode; it
        // exists so genChildren can resolve the root id.
        TreeNode rootNode = new TreeNode(root.getId(), "");
        rootNode.setIcon("stk_tree_icon_dept");
        rootNode.setGenChildren(true);
        genChildren(rootNode, params, request);
        treeNode.setChildren(rootNode.getChildren());
    }

    @Override
    public void genChildren(TreeNode treeNode, Map<String, String> params, HttpServletRequest request) throws Exception {
        IOrgFinder orgFinder = OrgFactory.getOrgFinder();
        IOrgObject root = orgFinder.getOrgObject(treeNode.getId());
        // The path query returns only direct children (level=1) of the three listed org types.
        List<IOrgObject> childrenList = orgFinder.findOrgObjectsByPath(root, "DOWN(orgtype in ['unit','team','position'];level=1)");
        List<TreeNode> units = new ArrayList<TreeNode>();
        List<TreeNode> positions = new ArrayList<TreeNode>();
        List<TreeNode> teams = new ArrayList<TreeNode>();
        String inputType = params.get("inputType");
        String inputName = params.get("inputName");
        if (StringUtils.isBlank(inputType)) {
            inputType = "radio";
        }
        if (StringUtils.isBlank(inputName)) {
            inputName = "orgSelectID";
        }
        for (IOrgObject o : childrenList) {
            // The cast relies on every returned object being an IUnit; all three queried types are
            // told apart through getUnitType.
            IUnit unitObject = (IUnit) o;
            String html = "";
            if (unitObject.getUnitType().equals(IUnit.UnitType.POSITION.toString()) || unitObject.getUnitType().equals(IUnit.UnitType.TEAM.toString())) {
                // Type, name and label are HTML-escaped, while the id goes into value as it is.
                html = "<input type='" + HtmlUtils.htmlEscape(inputType) + "' name='" + HtmlUtils.htmlEscape(inputName) + "' value='" + o.getId() + "'/><label>" + HtmlUtils.htmlEscape(o.getName()) + "</label>";
            } else {
                html = HtmlUtils.htmlEscape(o.getName());
            }
            TreeNode childNode = new TreeNode(o.getId(), html);
            if (unitObject.getUnitType().equals(IUnit.UnitType.UNIT.toString())) {
                childNode.setIcon("stk_tree_icon_dept");
                // Units get setGenChildren(true) so the tree asks genChildren for this node's id
                // when it is opened; positions and teams stay leaves.
                childNode.setGenChildren(true);
                units.add(childNode);
            } else if (unitObject.getUnitType().equals(IUnit.UnitType.POSITION.toString())) {
                childNode.setIcon("stk_tree_icon_position");
                positions.add(childNode);
            } else if (unitObject.getUnitType().equals(IUnit.UnitType.TEAM.toString())) {
                childNode.setIcon("stk_tree_icon_team");
                teams.add(childNode);
            }
        }
        // Three passes fix the order units, positions, teams, keeping query order within each
        // group; for example [position A, unit B, team C, unit D] is appended as B, D, A, C.
        for (TreeNode tn : units) {
            treeNode.addChildren(tn);
        }
        for (TreeNode tn : positions) {
            treeNode.addChildren(tn);
        }
        for (TreeNode tn : teams) {
            treeNode.addChildren(tn);
        }
    }
}
