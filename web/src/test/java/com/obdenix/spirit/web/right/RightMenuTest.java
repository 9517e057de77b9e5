/*
 * Checks that rights saved on the rights screen decide which menus a logged-in employee sees, and
 * that right files of other systems load as menus and rights. A one-time setup makes an admin
 * browser and a user browser, and places the user's employee under a position under a unit, so
 * grants on the unit reach the employee by inheritance. The tests save grant and forbid sets
 * through RightAction as the admin. They then read the user's menu tree through topMenus and
 * flatten it with menus, so one string comparison checks the whole tree. Both tests share the
 * static org entries and browsers and change the same rights data.
 */
package com.obdenix.spirit.web.right;

import static com.obdenix.spirit.web.WebTestSupport.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obdenix.base.metadb.IMetaDBContext;
import com.obdenix.base.metadb.IMetaDBTemplateExecutor;
import com.obdenix.base.metadb.MetaDBContextFactory;
import com.obdenix.base.metadb.MetaDBTemplate;
import com.obdenix.spirit.org.client.OrgFactory;
import com.obdenix.spirit.org.core.IEmployee;
import com.obdenix.spirit.org.core.IOrgUpdater;
import com.obdenix.spirit.org.core.IUnit;
import com.obdenix.spirit.um.client.UMFactory;
import com.obdenix.spirit.web.WebTestSupport;
import com.obdenix.spirit.web.cache.OtherCache;
import com.obdenix.spirit.web.sysmenu.ISysMenu;
import com.obdenix.spirit.web.sysmenu.SysMenuContext;
import com.obdenix.spirit.web.sysmenu.SysMenuImpl;
import com.obdenix.spirit.web.system.ISystem;
import com.obdenix.spirit.web.um.UserInfoAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rights screen (RightContext), and the menus, external menus and rights of a right file.
 */
public class RightMenuTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Two separate browsers: ADMIN saves rights and calls the admin screens, while USER is logged
	 * in as lisi, so menus are computed for that employee.
	 */
	private static final WebTestSupport ADMIN = new WebTestSupport();
	private static final WebTestSupport USER = new WebTestSupport();
	/**
	 * Built once in orgAndUsers and shared by both tests; grants go to unit or position, and right
	 * checks use the employee's id.
	 */
	private static IUnit unit, position;
	private static IEmployee employee;

	@BeforeClass
	public static void orgAndUsers() throws Exception {
		// The first user exists before any login, so ADMIN can log in and make authorised calls
		// from then on.
		WebTestSupport.createFirstUser("rightadmin", "pw");
		logon(ADMIN, "rightadmin");
		ADMIN.call(new Callable<String>() {
			public String call() {
				// Runs inside ADMIN's request; the employee looked up below by lisi's UM user id
				// comes from this creation.
				return UserInfoAPI.createNewUser(new HashMap<String, String>(map("J_username", "lisi", "J_password", "pw",
						"confpassword", "pw")), ADMIN.request);
			}
		});
		IOrgUpdater updater = OrgFactory.getOrgUpdater();
		unit = updater.addUnit("部", "unit", "");
		position = updater.addUnit("岗", "position", "");
		// The chain root, unit, position, employee is linked with UNDERLINE relations, so the
		// unit's rights are inherited by the position and reach the employee.
		updater.addRelationShip(OrgFactory.getOrgFinder().getRoot(), unit, "UNDERLINE");
		updater.addRelationShip(unit, position, "UNDERLINE");
		employee = OrgFactory.getOrgFinder().getEmployeeByUserId(UMFactory.getUMClient().getUserByName("lisi"));
		updater.addRelationShip(position, employee, "UNDERLINE");
		logon(USER, "lisi");
	}

	@Test
	public void rightsScreen() throws Exception {
		RightAction action = new RightAction();
		// the unit grants the top menu, 组织权限 and two of its pages, and forbids one of them
		assertTrue(action.saveRightAjax(map("orgId", unit.getId(), "auth", "1|1,1|2,1|3,1|4", "fbd", "1|4"), ADMIN.request));
		assertEquals("系统管理[组织权限[用户管理]]", menus(topMenus()));
		// Key 5 is in neither list, so the employee has no such right.
		assertFalse(RightContext.getInstance().hasRight(employee.getId(), "1", "5"));

		// the unit's own grants are checked and may be changed; the position inherits them disabled
		String own = menuHtml(action, unit.getId(), 3);
		assertTrue(own.contains("value='1|3' class='auth' onchange='changeRight(this,1)' checked='chedked'/>"));
		String inherited = menuHtml(action, position.getId(), 4);
		// For the position, both the unit's grant and its forbid on 4 are shown checked but
		// disabled.
		assertTrue(inherited.contains("value='1|4' class='auth' onchange='changeRight(this,1)' checked='chedked' disabled='disabled'/>"));
		assertTrue(inherited.contains("value='1|4' class='fbd' onchange='changeRight(this,1)' checked='chedked' disabled='disabled'/>"));
		// Key 5, granted to neither, gets an unchecked, disabled forbid box for the position.
		assertTrue(menuHtml(action, position.getId(), 5).contains("class='fbd' onchange='changeRight(this,1)' disabled='disabled'/>"));

		// saving again replaces the set; the position's own forbid takes 用户管理 away
		action.saveRightAjax(map("orgId", unit.getId(), "auth", "1|1,1|2,1|3,1|5"), ADMIN.request);
		action.saveRightAjax(map("orgId", position.getId(), "fbd", "1|3"), ADMIN.request);
		// With 3 forbidden on the position and 5 newly granted on the unit, the employee sees 角色管理
		// where 用户管理 was.
		assertEquals("系统管理[组织权限[角色管理]]", menus(topMenus()));
		assertNull(RightContext.getInstance().getMenuRightKey(3));

		// menus without a system code are internal, as on the rights screen
		ISysMenu second = new SysMenuImpl();
		second.setName("内部");
		second.setParentId(1);
		inTransaction(second, false);
		ISysMenu third = new SysMenuImpl();
		third.setName("页");
		third.setParentId(second.getId());
		inTransaction(third, false);
		// Keys 2 and 3 are left out of the new set, so 组织权限 no longer shows and only the new
		// branch remains.
		action.saveRightAjax(map("orgId", unit.getId(), "auth", "1|1,1|" + second.getId() + ",1|" + third.getId()), ADMIN.request);
		assertEquals("系统管理[内部[页]]", menus(topMenus()));
		// The child is deleted before its parent, which returns the menu data to its state before
		// this test.
		inTransaction(third, true);
		inTransaction(second, true);
	}

	@Test
	public void menusAndExternalRights() throws Exception {
		SysMenuContext menus = SysMenuContext.getInstance();
		// Both the lower-case and the upper-case code find menus; an unknown code gives an empty
		// list, not null.
		assertEquals("系统管理,个人办公", names(menus.getTopMenus("default")));
		assertEquals("用户管理,组织机构,角色管理,权限管理", names(menus.getTopMenus("DEFAULT").get(0).getChildren().get(0).getChildren()));
		assertTrue(menus.getTopMenus("NONE").isEmpty());

		// a committed change reloads the menus
		final ISysMenu added = new SysMenuImpl();
		added.setName("菜单");
		// Parent 12 with ord 3 places the new menu after the two existing children.
		added.setParentId(12);
		added.setOrd(3);
		added.setSysCode("DEFAULT");
		inTransaction(added, false);
		assertEquals("公共信,收信箱,菜单", names(menus.getChildren(12)));
		inTransaction(added, true);
		assertEquals("公共信,收信箱", names(menus.getChildren(12)));

		// a failed reload leaves the menus of the last load in place
		ISystem nameless = (ISystem) new MetaDBTemplate().createNewMetaObject(ISystem.ENTITY_NAME);
		nameless.setSysName("无代码");
		nameless.save();
		try {
			MetaDBContextFactory.getInstance().getCacheContext().notifyReload(new String[] { "SPRT_SYSMENU" });
			fail();
		} catch (RuntimeException expected) {
		} finally {
			nameless.delete();
		}
		assertEquals("公共信,收信箱", names(menus.getChildren(12)));

		// a right file of another system, named in spirit-webframework.xml by a file: URL
		File rights = folder.newFolder("rights");
		write(new File(rights, "crm.xml"), "<system id='CRM' name='客户系统' url='http://localhost/crm'>"
				+ "<operation-rights><operation key='crm.export' name='导出客户'/></operation-rights>"
				+ "<menu-rights><menu key='crm.list' name='客户列表' url='list.do'/></menu-rights></system>");
		write(new File(rights, "erp.xml"), "<system id='ERP' name='进销存'><menu-rights>"
				+ "<menu key='erp' name='进销存'><menu key='erp.order' name='订单' url='order.do'/></menu></menu-rights></system>");
		// A directory URL ends in a slash; stripping it makes url plus /order.do the expected
		// result, as checked below.
		String url = rights.toURI().toURL().toString().replaceAll("/$", "");
		final File config = folder.newFile("spirit-webframework.xml");
		write(config, "<settings><rights><right file='crm.xml' url='" + url + "' menuId='2' level='2'/>"
				+ "<right file='erp.xml' url='" + url + "' menuId='11' level='1'/></rights></settings>");
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		// The loader returns the temporary config for this one name and delegates every other
		// lookup, so refreshOtherRight reads these settings.
		Thread.currentThread().setContextClassLoader(new ClassLoader(old) {
			public URL getResource(String name) {
				try {
					return "spirit-webframework.xml".equals(name) ? config.toURI().toURL() : super.getResource(name);
				} catch (MalformedURLException e) {
					// getResource cannot throw a checked exception, so the bad-URL case is
					// wrapped.
					throw new IllegalStateException(e);
				}
			}
		});
		try {
			new OtherCache().refreshOtherRight(map(), ADMIN.request);
		} finally {
			// Restored in finally so later code sees the normal configuration even if the refresh
			// fails.
			Thread.currentThread().setContextClassLoader(old);
		}
		// Each right of a right file becomes a SPRT_RIGHTCONFIG row: operations as OPERATE_OTHER
		// with their system id, menus as MENU_OTHER.
		IRightConfig export = (IRightConfig) new MetaDBTemplate().get("SPRT_RIGHTCONFIG", "Key", "crm.export");
		assertEquals(RightType.OPERATE_OTHER, export.getType());
		assertEquals("CRM", export.getSystemId());
		assertEquals(RightType.MENU_OTHER, ((IRightConfig) new MetaDBTemplate().get("SPRT_RIGHTCONFIG", "Key", "erp.order")).getType());

		List<ISysMenu> level3 = menus.getChildren(2);
		// The crm menu is the last child of menu 2, its url is the system url joined with list.do,
		// and getParent is null.
		ISysMenu crm = level3.get(level3.size() - 1);
		assertEquals("客户列表", crm.getName());
		assertEquals("http://localhost/crm/list.do", crm.getUrl());
		assertNull(crm.getParent());
		// erp's top menu is the second child of 11 and gets id 10001; its child order.do is found
		// under that id.
		ISysMenu erp = menus.getChildren(11).get(1);
		assertEquals(Integer.valueOf(10001), erp.getId());
		assertNull(erp.getParent());
		assertEquals(url + "/order.do", menus.getChildren(10001).get(0).getUrl());
		// A known external menu key maps to itself; an unknown key gives null.
		assertEquals("crm.list", RightContext.getInstance().getOtherMenuRightKey("crm.list"));
		assertNull(RightContext.getInstance().getOtherMenuRightKey("crm.none"));

		// the rights screen offers them; granted to the unit they reach the employee's menus
		RightAction action = new RightAction();
		assertTrue(action.getRightOperateAjax(map("orgId", unit.getId()), ADMIN.request).contains("<td>CRM - 导出客户</td>"));
		assertTrue(menuHtml(action, unit.getId(), "erp").contains("value='2|erp'"));
		// The child external menu carries its parent's key and level 2 on the rights screen.
		assertTrue(menuHtml(action, unit.getId(), "erp.order").contains("parentKey='erp' leavel='2' type='checkbox' name='auth' value='2|erp.order'"));
		// The set grants internal 1, 2 and 11, external menus of type 2, and the operation
		// crm.export as type 3.
		action.saveRightAjax(map("orgId", unit.getId(), "auth", "1|1,1|2,2|crm.list,1|11,2|erp,2|erp.order,3|crm.export"), ADMIN.request);
		assertEquals("系统管理[组织权限[客户列表]],个人办公[进销存[订单]]", menus(topMenus()));
		assertTrue(RightContext.getInstance().hasRight(employee.getId(), "3", "crm.export"));
		assertTrue(action.getRightOperateAjax(map("orgId", position.getId()), ADMIN.request)
				.contains("value='3|crm.export' class='auth' onchange='changeRight(this,2)' checked='chedked' disabled='disabled' />"));
		// Saves the unit with neither auth nor fbd, replacing the set granted above.
		action.saveRightAjax(map("orgId", unit.getId()), ADMIN.request);
	}

	/** The rights screen's cell of one menu (top menus, then their children, walked as the screen does). */
	private static String menuHtml(RightAction action, String orgId, Object key) {
		// Finds the menu by its rightKey attribute and cuts from the nearest preceding <table up
		// to, but not including, the next </table>. A key that is absent gives -1, and substring
		// then throws StringIndexOutOfBoundsException.
		String html = String.valueOf(action.getRightMenuAjax(map("orgId", orgId), ADMIN.request));
		int at = html.indexOf("rightKey='" + key + "'");
		return html.substring(html.lastIndexOf("<table", at), html.indexOf("</table>", at));
	}

	private static List<MenuBean> topMenus() throws Exception {
		// Runs in USER's request, so the result holds the menus lisi may see.
		return USER.call(new Callable<List<MenuBean>>() {
			public List<MenuBean> call() throws Exception {
				return RightContext.getInstance().getTopMenus("DEFAULT");
			}
		});
	}

	/**
	 * Renders each level as a comma list with children in brackets: 系统管理 over 组织权限 over 用户管理 gives
	 * 系统管理[组织权限[用户管理]], and an empty list gives an empty string.
	 */
	private static String menus(List<MenuBean> beans) {
		StringBuilder sb = new StringBuilder();
		for (MenuBean b : beans) {
			sb.append(sb.length() == 0 ? "" : ",").append(b.getName());
			if (!b.getChildren().isEmpty()) {
				sb.append("[").append(menus(b.getChildren())).append("]");
			}
		}
		return sb.toString();
	}

	private static String names(List<ISysMenu> list) {
		StringBuilder sb = new StringBuilder();
		for (ISysMenu m : list) {
			sb.append(sb.length() == 0 ? "" : ",").append(m.getName());
		}
		return sb.toString();
	}

	private static void inTransaction(final ISysMenu menu, final boolean delete) {
		// Saving or deleting inside one MetaDB transaction lets its commit trigger the menu reload
		// the assertions rely on.
		new MetaDBTemplate().callExecutor(new IMetaDBTemplateExecutor() {
			public void doInTransaction(IMetaDBContext context) {
				if (delete) {
					menu.delete();
				} else {
					menu.save();
				}
			}
		});
	}

	private static void logon(final WebTestSupport b, final String name) throws Exception {
		// logonCheck returns an empty string on success and a message otherwise, so any message
		// fails the test here.
		assertEquals("", b.call(new Callable<String>() {
			public String call() {
				return new UserInfoAPI().logonCheck(name, "pw", 0, b.request);
			}
		}));
	}

	private static void write(File file, String text) throws Exception {
		// Writing UTF-8 under an XML declaration that says UTF-8 keeps the Chinese names readable
		// to the parser; the writer is closed even if writing fails.
		Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			w.write("<?xml version='1.0' encoding='UTF-8'?>" + text);
		} finally {
			w.close();
		}
	}
}
