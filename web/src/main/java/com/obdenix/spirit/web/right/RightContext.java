/*
 * Reads right-config rows, stores allow and forbid grants for an org object, checks access rights,
 * and builds the menu tree the logged-in employee may see. Grant entries are "type|key" strings:
 * type "1" maps to the SPRT_SYSMENU right define and every other type maps to SPRT_RIGHTCONFIG,
 * the same mapping hasRight uses when checking. saveRight clears all grants of the org before
 * adding the new ones, so each call replaces the stored set. getTopMenus takes the cached menu
 * tree from SysMenuContext and keeps only the nodes that pass hasRight, finding the keys of other
 * systems' menus through getOtherMenuRightKey.
 */
package com.obdenix.spirit.web.right;

import com.obdenix.base.metadb.MetaDBTemplate;
import com.obdenix.spirit.org.client.OrgFactory;
import com.obdenix.spirit.org.core.IOrgFinder;
import com.obdenix.spirit.org.core.IUnit;
import com.obdenix.spirit.right.client.RightFactory;
import com.obdenix.spirit.right.core.AuthType;
import com.obdenix.spirit.right.core.IRightChecker;
import com.obdenix.spirit.right.core.IRightType;
import com.obdenix.spirit.right.core.IRightUpdater;
import com.obdenix.spirit.right.core.RightAuthInfoAdapter;
import com.obdenix.spirit.right.core.righttype.AccessRightType;
import com.obdenix.spirit.um.client.UMClient;
import com.obdenix.spirit.um.client.UMFactory;
import com.obdenix.spirit.web.sysmenu.ISysMenu;
import com.obdenix.spirit.web.sysmenu.SysMenuContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * @description: 权限上下文
 */

public class RightContext {

    private static final Logger LOGGER = Logger.getLogger(RightContext.class);
    /**
     * Created on the first getInstance call. The class keeps no other state, so each method works
     * only through the factories and new MetaDBTemplate objects.
     */
    private static RightContext instance;

    private RightContext() {

    }

    public static RightContext getInstance() {
        if (instance == null) {
            instance = new RightContext();
        }
        return instance;
    }

    /**
     * 获取操作权限列表（包含内置+外部）
     *
     * @return List<IRightConfig>
     */
    public List<IRightConfig> getOperateRights() {
        MetaDBTemplate template = new MetaDBTemplate();
        // Types 3 and 4 are the OPERATE and OPERATE_OTHER values of RightType; sorting by type
        // lists built-in operate rights before external ones.
        return template.createQuery("SPRT_RIGHTCONFIG", "type in(3,4) order by type,systemId,key").getResult();
    }

    /**
     * 保存权限
     *
     * @param auth  允许权限
     * @param fbd   禁止权限
     * @param orgId 组织对象编号
     */
    public void saveRight(Set<String> auth, Set<String> fbd, String orgId) {
        IOrgFinder finder = OrgFactory.getOrgFinder();
        // The org object is used only for its unit type, which picks the scope string of every
        // grant below.
        final IUnit org = (IUnit) finder.getOrgObject(orgId);

        IRightUpdater updater = RightFactory.getRightUpdater();
        // Deletes every grant of this org first, with the adapter supplying only the org id, so
        // after the call the org holds exactly the grants in auth and fbd.
        updater.deleteRightAuth(new RightAuthInfoAdapter() {
            @Override
            public String getAuthOrgObjectId() {
                return orgId;
            }
        });

        // Both right defines are created on the first save that lacks them, so the addRightAuth
        // calls below find a define to attach to.
        if (!updater.hasRightDefine("SPRT_SYSMENU")) {
            updater.createRightDefine("SPRT_SYSMENU", "菜单权限", AuthType.OBJECT_KEY, null);
        }
        if (!updater.hasRightDefine("SPRT_RIGHTCONFIG")) {
            updater.createRightDefine("SPRT_RIGHTCONFIG", "其它权限", AuthType.OBJECT_KEY, null);
        }

        for (String s : auth) {
            // Each entry must hold a "|", or the [1] index throws ArrayIndexOutOfBoundsException.
            // Example: "1|25" gives type "1", key "25" and SPRT_SYSMENU, while "4|export" gives
            // key "export" and SPRT_RIGHTCONFIG.
            String type = s.split("\\|")[0];
            String key = s.split("\\|")[1];
            String rightDefineKey;
            if (type.equals("1")) {
                rightDefineKey = "SPRT_SYSMENU";
            } else {
                rightDefineKey = "SPRT_RIGHTCONFIG";
            }
            // An entry in both sets is stored once, as a forbid grant (the true argument); the fbd
            // loop skips it at its auth check.
            if (fbd.contains(s)) {
                //需要加上子机构权限
                if (org.getUnitType().equals(IUnit.UnitType.UNIT.toString())) {
                    updater.addRightAuth(orgId, "down(level=all):down(orgtype='employee')", key, rightDefineKey, true, new IRightType[]{AccessRightType.ACCESS});
                } else {
                    updater.addRightAuth(orgId, "down(orgtype='employee')", key, rightDefineKey, true, new IRightType[]{AccessRightType.ACCESS});
                }
            } else {
                // A unit of type UNIT gets the scope with the down(level=all) step before the
                // employee step; any other org type gets the employee step alone.
                if (org.getUnitType().equals(IUnit.UnitType.UNIT.toString())) {
                    updater.addRightAuth(orgId, "down(level=all):down(orgtype='employee')", key, rightDefineKey, false, new IRightType[]{AccessRightType.ACCESS});
                } else {
                    updater.addRightAuth(orgId, "down(orgtype='employee')", key, rightDefineKey, false, new IRightType[]{AccessRightType.ACCESS});
                }
            }
        }

        // Adds forbid grants for entries found only in fbd; entries shared with auth were written
        // by the loop above.
        for (String s : fbd) {
            String type = s.split("\\|")[0];
            String key = s.split("\\|")[1];
            String rightDefineKey;
            if (type.equals("1")) {
                rightDefineKey = "SPRT_SYSMENU";
            } else {
                rightDefineKey = "SPRT_RIGHTCONFIG";
            }
            if (!auth.contains(s)) {
                if (org.getUnitType().equals(IUnit.UnitType.UNIT.toString())) {
                    updater.addRightAuth(orgId, "down(level=all):down(orgtype='employee')", key, rightDefineKey, true, new IRightType[]{AccessRightType.ACCESS});
                } else {
                    updater.addRightAuth(orgId, "down(orgtype='employee')", key, rightDefineKey, true, new IRightType[]{AccessRightType.ACCESS});
                }
            }
        }
    }

    /**
     * 获取权限配置的值
     */
    private String getRightConfigValue(String key) {
        MetaDBTemplate template = new MetaDBTemplate();
        IRightConfig rc = (IRightConfig) template.load("SPRT_RIGHTCONFIG", "Key", key);
        return rc.getValue();
    }

    /**
     * 查询菜单权限key
     */
    public String getMenuRightKey(Integer menuId) {
        String result = null;
        // Type 1 rows hold the internal menu id in value. The key of the first matching row is
        // returned, or null when none matches.
        List<IRightConfig> configs = new MetaDBTemplate().createQuery("SPRT_RIGHTCONFIG", "type=1 and value='" + menuId + "'").getResult();
        if (!configs.isEmpty()) {
            result = configs.get(0).getKey();
        }
        return result;
    }

    /**
     * 查询外部菜单权限key
     */
    public String getOtherMenuRightKey(String key) {
        String result = null;
        // 单引号转义，防止拼接条件被篡改
        String safeKey = key == null ? null : key.replace("'", "''");
        // Acts as an existence check: it returns the given key when a type 2 row with that key
        // exists, else null. A quote is doubled, so a'b is matched as the literal a'b; a null key
        // becomes the text null.
        List<IRightConfig> configs = new MetaDBTemplate().createQuery("SPRT_RIGHTCONFIG", "type=2 and key='" + safeKey + "'").getResult();
        if (!configs.isEmpty()) {
            result = configs.get(0).getKey();
        }
        return result;
    }

    /**
     * 检查权限
     *
     * @param type  1：内部菜单，2：外部菜单
     * @param key   内部：菜单ID，外部：菜单KEY
     * @return 是否有权限
     */
    public Boolean hasRight(String orgId, String type, String key) throws Exception {
        String rightDefineKey;
        // Type "1" selects SPRT_SYSMENU and any other value, including "2", selects
        // SPRT_RIGHTCONFIG; a null type throws NullPointerException here.
        if (type.equals("1")) {
            rightDefineKey = "SPRT_SYSMENU";
        } else {
            rightDefineKey = "SPRT_RIGHTCONFIG";
        }
        IRightChecker checker = RightFactory.getRightChecker();
        LOGGER.debug("检查权限-orgId:" + orgId + ",key:" + key + ",rightDefineKey:" + rightDefineKey);
        boolean hasRight = false;
        try {
            hasRight = checker.checkRight(orgId, key, rightDefineKey, AccessRightType.ACCESS);
        } catch (Exception e) {
            LOGGER.error(e);
        }
        return hasRight;
    }

    /**
     * 查询有权限的菜单
     */
    public List<MenuBean> getTopMenus(String systemCode) throws Exception {
        IOrgFinder finder = OrgFactory.getOrgFinder();
        UMClient umClient = UMFactory.getUMClient();
        String userId = umClient.getSession().getUserId();
        // The org object checked is the employee linked to the current session's user.
        String orgId = finder.getEmployeeByUserId(userId).getId();

        List<ISysMenu> topMenus = SysMenuContext.getInstance().getTopMenus(systemCode);

        List<MenuBean> menuBeans = new ArrayList<MenuBean>();
        for (ISysMenu topMenu : topMenus) {
            // Top menus are checked as internal menus, by their id as text.
            if (!this.hasRight(orgId, "1", topMenu.getId() + ""))
                continue;
            MenuBean topBean = new MenuBean();
            topBean.setId(topMenu.getId() + "");
            topBean.setName(topMenu.getName());
            topBean.setType("1");
            // A top menu whose child list is null is dropped entirely, while one with an empty
            // list is still added, with no children.
            if (topMenu.getChildren() == null)
                continue;
            for (ISysMenu secMenu : topMenu.getChildren()) {
                String secSystem = secMenu.getSysCode();
                String type;
                // A null SysCode or "DEFAULT" in any case marks an internal menu, checked by its id,
                // as on the rights screen. Other menus are checked by the right-config key held in
                // their description.
                if (secSystem == null || secSystem.equalsIgnoreCase("DEFAULT")) {
                    type = "1";
                    if (!this.hasRight(orgId, "1", secMenu.getId() + ""))
                        continue;
                } else {
                    type = "2";
                    String key = this.getOtherMenuRightKey(secMenu.getDescription());
                    // Unlike the deeper levels, a second-level external menu whose key is not
                    // configured aborts the whole call with a RuntimeException.
                    if (key == null)
                        throw new RuntimeException("不存在的rightConfig key:" + secMenu.getDescription());
                    if (!this.hasRight(orgId, "2", key))
                        continue;
                }
                MenuBean secBean = new MenuBean();
                secBean.setId(secMenu.getId() + "");
                secBean.setName(secMenu.getName());
                secBean.setType(type);
                // As for top menus, null children drop the second-level menu.
                if (secMenu.getChildren() == null)
                    continue;
                for (ISysMenu thrMenu : secMenu.getChildren()) {
                    MenuBean thrBean = new MenuBean();
                    thrBean.setId(thrMenu.getId() + "");
                    thrBean.setName(thrMenu.getName());
                    thrBean.setUrl(thrMenu.getUrl());
                    String thrSystem = thrMenu.getSysCode();

                    String key;
                    if (thrSystem == null || thrSystem.equalsIgnoreCase("DEFAULT")) {
                        // The type variable is reused here; secBean already has its type set, so
                        // the new value affects only this bean and deeper ones.
                        type = "1";
                        key = "" + thrMenu.getId();
                    } else {
                        type = "2";
                        // Here an unconfigured key is null and is passed on to hasRight, which
                        // then decides the right for a null key.
                        key = this.getOtherMenuRightKey(thrMenu.getDescription());
                    }
                    thrBean.setType(type);
                    if (!this.hasRight(orgId, type, key))
                        continue;

                    // Fourth-level menus are filtered the same way; children below the fourth
                    // level are not read.
                    if (thrMenu.getChildren() != null) {
                        for (ISysMenu fourthMenu : thrMenu.getChildren()) {
                            MenuBean fourthBean = new MenuBean();
                            fourthBean.setId(fourthMenu.getId() + "");
                            fourthBean.setName(fourthMenu.getName());
                            fourthBean.setUrl(fourthMenu.getUrl());
                            String fourthSystem = fourthMenu.getSysCode();
                            if (fourthSystem == null || fourthSystem.equalsIgnoreCase("DEFAULT")) {
                                type = "1";
                                key = "" + fourthMenu.getId();
                            } else {
                                type = "2";
                                key = this.getOtherMenuRightKey(fourthMenu.getDescription());
                            }
                            fourthBean.setType(type);
                            if (!this.hasRight(orgId, type, key))
                                continue;
                            thrBean.addChild(fourthBean);
                        }
                    }
                    // A third-level menu is added even when none of its fourth-level children
                    // passed.
                    secBean.addChild(thrBean);
                }
                topBean.addChild(secBean);
            }
            menuBeans.add(topBean);
        }
        return menuBeans;
    }
}
