/*
 * Ajax handlers for the rights page of one org object. getRightMenuAjax walks the DEFAULT menu
 * tree up to four levels into nested maps with "text" and "children" keys. Each text comes from
 * getMenuHtml as a table holding an auth and an fbd checkbox. getRightOperateAjax renders one row
 * per operate right from RightContext with the same checkbox rules. saveRightAjax turns the posted
 * comma-separated checkbox values into sets for RightContext.saveRight.
 */
package com.obdenix.spirit.web.right;

import com.obdenix.spirit.right.client.RightFactory;
import com.obdenix.spirit.right.core.IRightAuthInfo;
import com.obdenix.spirit.right.core.IRightUpdater;
import com.obdenix.spirit.right.core.righttype.AccessRightType;
import com.obdenix.spirit.web.sysmenu.ISysMenu;
import com.obdenix.spirit.web.sysmenu.SysMenuContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class RightAction {
    /**
     * Only top menus with at least one child are emitted, each marked open. A second-level menu
     * with null children is dropped entirely, while a third-level one is kept without a "children"
     * key. Fourth-level menus are leaves, and nothing deeper is rendered.
     */
    public List getRightMenuAjax(Map params, HttpServletRequest request) {
        String orgId = (String) params.get("orgId");

        List<ISysMenu> topMenus = SysMenuContext.getInstance().getTopMenus("DEFAULT");
        List result = new ArrayList();

        for (ISysMenu topMenu : topMenus) {
            if (topMenu.getChildren() != null && topMenu.getChildren().size() > 0) {
                Map topMap = new HashMap();
                List<Map> topChildren = new ArrayList<Map>();
                // The level (0 to 3) narrows the rendered table by 16 px per level, and the parent
                // menu supplies the parentKey attribute.
                topMap.put("text", getMenuHtml(topMenu, null, orgId, 0));

                if(topMenu.getChildren() == null) {
                    continue;
                }
                for (ISysMenu secondMenu : topMenu.getChildren()) {
                    Map secondMap = new HashMap();
                    List<Map> secondChildren = new ArrayList<Map>();

                    secondMap.put("text", getMenuHtml(secondMenu, topMenu, orgId, 1));

                    if(secondMenu.getChildren() == null) {
                        continue;
                    }
                    for (ISysMenu thirdMenu : secondMenu.getChildren()) {
                        Map thirdMap = new HashMap();
                        List<Map> thirdChildren = new ArrayList<Map>();

                        thirdMap.put("text", getMenuHtml(thirdMenu, secondMenu, orgId, 2));

                        if(thirdMenu.getChildren() != null) {
                            for (ISysMenu fourthMenu : thirdMenu.getChildren()) {
                                Map fourthMap = new HashMap();

                                fourthMap.put("text", getMenuHtml(fourthMenu, thirdMenu, orgId, 3));
                                thirdChildren.add(fourthMap);
                            }

                            thirdMap.put("children", thirdChildren);
                        }
                        secondChildren.add(thirdMap);
                    }

                    secondMap.put("children", secondChildren);
                    topChildren.add(secondMap);
                }

                topMap.put("children", topChildren);
                topMap.put("isOpen", true);
                result.add(topMap);
            }
        }

        return result;
    }

    public String getRightOperateAjax(Map params, HttpServletRequest request) {
        String orgId = (String) params.get("orgId");
        StringBuilder sb = new StringBuilder();

        // Each operate right is rendered in the order the context returns them.
        List<IRightConfig> list = RightContext.getInstance().getOperateRights();

        for (IRightConfig right : list) {
            int rightType = right.getType().getEnumItemValue();
            String system = right.getSystemId();
            // A system id of "default" in any case gets no prefix; for example "HR" becomes "HR -
            // " before the right's value.
            if (system.equalsIgnoreCase("default")) {
                system = "";
            } else {
                system = system + " - ";
            }

            boolean auth = false;
            boolean fbd = false;
            boolean authDisabled = false;
            boolean fbdDisabled = false;

            IRightUpdater updater = RightFactory.getRightUpdater();
            // Matches for the ACCESS type are handled here as inherited grants, while
            // selfRightInfoList holds the org's own entries, of which only the first is read.
            List<IRightAuthInfo> rightInfoList = updater.getMatchedRightAuths(IRightConfig.ENTITY_NAME, orgId, right.getKey(), AccessRightType.ACCESS);

            List<IRightAuthInfo> selfRightInfoList = updater.getRightAuthInfos(IRightConfig.ENTITY_NAME, orgId, right.getKey());
            if (!selfRightInfoList.isEmpty()) {
                IRightAuthInfo selfInfo = selfRightInfoList.get(0);
                auth = true;

                if (selfInfo.getRejectFlag()) {
                    fbd = true;
                }
            }

            // Inherited grants win and lock the boxes: a matched grant checks and disables auth,
            // and a matched rejection also checks and disables fbd. For example, one non-rejecting
            // match with no own entry gives auth checked and disabled and fbd unchecked but
            // enabled.
            for (IRightAuthInfo parentInfo : rightInfoList) {
                auth = true;
                authDisabled = true;

                 if (parentInfo.getRejectFlag()) {
                    fbd = true;
                    fbdDisabled = true;
                }
            }

            // Without any grant the fbd box is disabled, so forbidding needs auth first.
            if (!auth) {
                fbdDisabled = true;
            }


            sb.append("<tr onmouseover='rightOperateOn(this)' onmouseout='rightOut(this)'>");
            sb.append("<td>" + system + right.getValue() + "</td>");
            // The value "3|key" tags operate rights with type 3, beside 1 and 2 for menus in
            // getMenuHtml. A leavel of -1 places it outside the menu levels, and changeRight gets
            // 2 here against 1 for menus.
            sb.append("<td align='center'><input rightType='" + rightType + "' rightKey='" + right.getKey() + "' leavel='-1' type='checkbox' name='auth' value='3|" + right.getKey() + "' class='auth' onchange='changeRight(this,2)'");
            if (auth) {
                sb.append(" checked='chedked'");
            }
            if (authDisabled) {
                sb.append(" disabled='disabled'");
            }
            sb.append(" />");
            sb.append("<input rightType='" + rightType + "' rightKey='" + right.getKey() + "' leavel='-1' type='checkbox' name='fbd' value='3|" + right.getKey() + "' class='fbd' onchange='changeRight(this,2)'");
            if (fbd) {
                sb.append(" checked='chedked'");
            }
            if (fbdDisabled) {
                sb.append(" disabled='disabled'");
            }
            sb.append(" /></td>");
            sb.append("</tr>");
        }

        return sb.toString();
    }

    /**
     * Blank params give empty sets, which are still passed to saveRight, and the result is always
     * true. The split does not trim, and repeated values collapse; for example "1|5,3|k,1|5" gives
     * {"1|5", "3|k"}.
     */
    public Boolean saveRightAjax(Map<String, String> params, HttpServletRequest request) {
        Set<String> authSet = new HashSet<String>();
        Set<String> fbdSet = new HashSet<String>();
        String orgId = params.get("orgId");

        if (StringUtils.isNotBlank(params.get("auth"))) {
            Collections.addAll(authSet, params.get("auth").split(","));
        }
        if (StringUtils.isNotBlank(params.get("fbd"))) {
            Collections.addAll(fbdSet, params.get("fbd").split(","));
        }

        RightContext.getInstance().saveRight(authSet, fbdSet, orgId);

        return true;
    }

    private String getMenuHtml(ISysMenu menu, ISysMenu parentMenu, String orgId, int level) {
        int width = 300;
        // For example, level 2 gives 300 - 32 = 268 px.
        width = width - 16 * level;

        Integer id = menu.getId();
        String type;
        String key;
        String rightEntityKey;
        String parentRightKey = "";

        String system = menu.getSysCode();
        // Menus with no sys code or DEFAULT are keyed by numeric id under SPRT_SYSMENU with type
        // 1. Others take their key from getOtherMenuRightKey(description) under SPRT_RIGHTCONFIG
        // with type 2.
        if (system == null || (system != null && system.equalsIgnoreCase("DEFAULT"))) {
            type = "1";
            key = id + "";
            rightEntityKey = "SPRT_SYSMENU";
        } else {
            type = "2";
            key = RightContext.getInstance().getOtherMenuRightKey(menu.getDescription());
            rightEntityKey = IRightConfig.ENTITY_NAME;
        }

        // The parent key is derived the same way and stays empty for top-level menus.
        if (parentMenu != null) {
            String parentSystem = parentMenu.getSysCode();
            if (parentSystem == null || (parentSystem != null && parentSystem.equalsIgnoreCase("DEFAULT"))) {
                parentRightKey = parentMenu.getId() + "";
            } else {
                parentRightKey = RightContext.getInstance().getOtherMenuRightKey(parentMenu.getDescription());
            }
        }

        boolean auth = false;
        boolean fbd = false;
        boolean authDisabled = false;
        boolean fbdDisabled = false;

        IRightUpdater updater = RightFactory.getRightUpdater();

        // The grant lookup and checkbox rules match getRightOperateAjax, but use this menu's
        // entity and key.
        List<IRightAuthInfo> rightInfoList = updater.getMatchedRightAuths(rightEntityKey, orgId, key, AccessRightType.ACCESS);

        List<IRightAuthInfo> selfRightInfoList = updater.getRightAuthInfos(rightEntityKey, orgId, key);
        if (!selfRightInfoList.isEmpty()) {
            IRightAuthInfo selfInfo = selfRightInfoList.get(0);
            auth = true;

            if (selfInfo.getRejectFlag()) {
                fbd = true;
            }
        }

        for (IRightAuthInfo parentInfo : rightInfoList) {
            auth = true;
            authDisabled = true;

            if (parentInfo.getRejectFlag()) {
                fbd = true;
                fbdDisabled = true;
            }
        }

        if (!auth) {
            fbdDisabled = true;
        }

        String s = "<table class='rightTable'><tr><td>" + menu.getName() + "<font color='red'>(未配置)</font></td></tr></table>";
        // The hover table with the checkbox inputs replaces the plain label only when a key was
        // found.
        if (key != null) {
            s = "<table onmouseover='rightOn(this)' onmouseout='rightOut(this)' class='rightTable' style='width:" + width + "px'><tr><td class='textTd'>" + menu.getName() + "</td>"
                    + "<td class='rightTd'>"
                    + "<input rightType='" + type + "' rightKey='" + key + "' parentKey='" + parentRightKey + "' leavel='" + level + "' type='checkbox' name='auth' value='" + type + "|" + key + "' class='auth' onchange='changeRight(this,1)'";
        }
        if (auth) {
            s += " checked='chedked'";
        }
        if (authDisabled) {
            s += " disabled='disabled'";
        }
        s += "/>" +
                "<input rightType='" + type + "' rightKey='" + key + "' parentKey='" + parentRightKey + "' leavel='" + level + "' type='checkbox' name='fbd' value='" + type + "|" + key + "' class='fbd' onchange='changeRight(this,1)'";

        if (fbd) {
            s += " checked='chedked'";
        }

        if (fbdDisabled) {
            s += " disabled='disabled'";
        }
        s += "/>" +
                "</td></tr></table>";

        return s;
    }
}
