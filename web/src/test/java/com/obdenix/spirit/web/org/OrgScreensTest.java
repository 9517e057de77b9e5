/*
 * Integration test of the org, role and selector screens. Every call goes through WebTestSupport,
 * so it passes the UM filter with one shared, logged-in browser. users runs once before the tests:
 * it creates a root user, logs it in on the shared request, and creates two employees whose org
 * ids are kept in static fields. The tests build orgs and roles under 99999, move, bind and unbind
 * employees, and read the results back through the table and tree controls and the org finder.
 * Private helpers wrap those controls and turn rows and nodes into strings that are easy to
 * compare.
 */
package com.obdenix.spirit.web.org;

import static com.obdenix.spirit.web.WebTestSupport.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obdenix.spirit.org.client.OrgFactory;
import com.obdenix.spirit.org.core.IEmployee;
import com.obdenix.spirit.org.core.IOrgFinder;
import com.obdenix.spirit.org.core.IOrgObject;
import com.obdenix.spirit.um.client.UMFactory;
import com.obdenix.spirit.web.WebTestSupport;
import com.obdenix.spirit.web.common.UmSelectAction;
import com.obdenix.spirit.web.um.UserInfoAPI;
import com.obdenix.spirit.webcontrol.table.TableControl;
import com.obdenix.spirit.webcontrol.tree.TreeControl;
import com.obdenix.spirit.webcontrol.tree.TreeNode;
import com.obdenix.spirit.webcontrol.utils.FormatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringEscapeUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The org screen, the roles screen and the org context, each call made as the console's pages make it: the
 * (Map, request) calls directly, tables / trees / checkbox actions through the web control.
 */
public class OrgScreensTest {
	/**
	 * One browser is shared by every test in the class, so the login done in users covers them
	 * all.
	 */
	private static final WebTestSupport B = new WebTestSupport();
	private static final IOrgFinder FINDER = OrgFactory.getOrgFinder();
	/**
	 * Employee org ids, not user ids, of the two users created in users.
	 */
	private static String wang, zhao;

	@BeforeClass
	public static void users() throws Exception {
		// createFirstUser gives this user the root role whether or not another class already made
		// the root session.
		WebTestSupport.createFirstUser("orgadmin", "pw");
		// Runs inside call so the logon's session attributes land in B's session; the test expects
		// an empty string when the logon succeeds.
		assertEquals("", call(new Callable<String>() {
			public String call() {
				return new UserInfoAPI().logonCheck("orgadmin", "pw", 0, B.request);
			}
		}));
		wang = employee("wangyi", "王一");
		zhao = employee("zhaoer", "赵二");
	}

	@Test
	public void orgScreen() throws Exception {
		final OrgInfoAction action = new OrgInfoAction();
		// orgType picks the kind of org object and orgId names its parent.
		assertTrue(action.addSubOrg(map("orgType", "unit", "orgId", "99999", "orgName", "研发部", "orgDesc", "d"), B.request));
		String unit = find("99999", "研发部");
		action.addSubOrg(map("orgType", "team", "orgId", unit, "orgName", "小组", "orgDesc", ""), B.request);
		action.addSubOrg(map("orgType", "position", "orgId", unit, "orgName", "经理", "orgDesc", ""), B.request);
		action.addSubOrg(map("orgType", "unit", "orgId", unit, "orgName", "子部", "orgDesc", ""), B.request);
		String team = find(unit, "小组"), sub = find(unit, "子部");
		action.addSubOrg(map("orgType", "position", "orgId", sub, "orgName", "工程师", "orgDesc", ""), B.request);
		String engineer = find(sub, "工程师");

		// units first, then positions, then teams; the unassigned node under the root unless unassigned=0
		List<TreeNode> nodes = tree(OrgInfoAction.class, unit, map());
		assertEquals("子部,经理,小组", names(nodes));
		// The sub-unit's node is flagged to generate children and the manager position's node is
		// not.
		assertTrue(nodes.get(0).isGenChildren());
		assertFalse(nodes.get(1).isGenChildren());
		List<TreeNode> top = tree(OrgInfoAction.class, null, map());
		assertEquals("00000", top.get(top.size() - 1).getId());
		assertTrue(top.get(top.size() - 1).getText().contains("未分配员工("));
		assertFalse("00000".equals(last(tree(OrgInfoAction.class, null, map("unassigned", "0"))).getId()));
		// wang has not been placed yet, so he is listed under the unassigned node.
		assertTrue(ids(table(OrgInfoAction.class, map("orgId", "00000"))).contains(wang));

		// copy both into the team, then move zhao from the team to the sub-unit's position
		assertTrue(OrgInfoAction.moveEmployee(map("type", "0", "employees", wang + "," + zhao, "orgSelect", team), B.request));
		assertTrue(OrgInfoAction.moveEmployee(map("type", "1", "employees", zhao, "orgSelect", engineer, "currentOrgId", team), B.request));
		assertEquals(wang, ids(table(OrgInfoAction.class, map("orgId", team))));
		// Listing the unit also reaches employees in its sub-orgs; sorted makes the check pass in
		// either of the two row orders.
		assertEquals(zhao + "," + wang, sorted(ids(table(OrgInfoAction.class, map("orgId", unit))), zhao, wang));
		// An employee who has been placed leaves the unassigned list.
		assertFalse(ids(table(OrgInfoAction.class, map("orgId", "00000"))).contains(wang));
		// an employee reached twice (team and position) is listed once
		String manager = find(unit, "经理");
		OrgInfoAction.moveEmployee(map("type", "0", "employees", wang, "orgSelect", manager), B.request);
		// wang is under both the team and the manager position but still gives one row, so the
		// unit lists two rows.
		assertEquals(2, table(OrgInfoAction.class, map("orgId", unit)).size());
		// The checkbox plugin with type unbind removes each checked objid from orgId, which undoes
		// the manager binding.
		new TableControl().callCheckBoxPlugin(OrgInfoAction.class.getName(), checked(wang), map("type", "unbind", "orgId", manager), B.request);
		Map row = table(OrgInfoAction.class, map("orgId", sub)).get(0);
		// The position cell is a link whose title lists each unit above the position followed by
		// an HTML-escaped arrow.
		assertEquals("<a href='#' title='研发部 -&gt; 子部 -&gt; '>工程师</a>", row.get("position"));
		assertEquals("赵二", row.get("姓名"));
		// name filters on the display name, logonName on the login name and searchId on the
		// employee id; the logonName search also works from 99999.
		assertEquals(zhao, ids(table(OrgInfoAction.class, map("orgId", unit, "name", "赵"))));
		assertEquals(wang, ids(table(OrgInfoAction.class, map("orgId", "99999", "logonName", "wangyi"))));
		assertEquals(wang, ids(table(OrgInfoAction.class, map("orgId", unit, "searchId", wang))));
		// another wangyi, whose user account is gone: listed, passed over by the name filter, and selectable
		IEmployee twin = OrgFactory.getOrgUpdater().addEmployee("wangyi", "GONE", "", true);
		OrgInfoAction.moveEmployee(map("type", "0", "employees", twin.getId(), "orgSelect", engineer), B.request);
		assertEquals(3, table(OrgInfoAction.class, map("orgId", unit)).size());
		assertEquals(zhao, ids(table(OrgInfoAction.class, map("orgId", unit, "name", "赵"))));
		// The user selector lists both employees under sub, including the one whose user id is
		// GONE.
		assertEquals(2, table(UmSelectAction.class, map("orgId", sub)).size());
		OrgFactory.getOrgUpdater().deleteObject(twin, true);

		assertTrue(action.modifyOrg(map("orgId", sub, "orgName", "测试部", "orgDesc", "新"), B.request));
		assertEquals("新", FINDER.getOrgObject(sub).getDescription());
		assertEquals("测试部", FINDER.getOrgObject(sub).getName());
		try {
			// A unit that still has sub-orgs is refused with an exception, not a false return.
			action.deleteOrg(map("orgId", unit), B.request);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("该结构存在下级结构"));
		}
		// The team can be deleted even though wang is bound to it.
		assertTrue(action.deleteOrg(map("orgId", team), B.request));
		assertNull(FINDER.getOrgObject(team));
		// Unbinding zhao from his only place returns him to the unassigned list.
		assertEquals(Boolean.TRUE, new TableControl().callCheckBoxPlugin(OrgInfoAction.class.getName(), checked(zhao),
				map("type", "unbind", "orgId", engineer), B.request));
		assertTrue(ids(table(OrgInfoAction.class, map("orgId", "00000"))).contains(zhao));

		// The key here is the lower-case orgid; the return value matches the requested flag, false
		// for 0 and true for 1.
		assertFalse(action.changeInservice(map("orgid", wang, "isInservice", "0"), B.request));
		assertEquals(Boolean.FALSE, FormatUtils.beanToMap(FINDER.getOrgObject(wang)).get("inService"));
		assertTrue(action.changeInservice(map("orgid", wang, "isInservice", "1"), B.request));

		// the org selector: inputs on positions and teams only; the user selector: its own function names
		action.addSubOrg(map("orgType", "team", "orgId", sub, "orgName", "二组 <R&D>", "orgDesc", ""), B.request);
		// The team name contains markup characters so the check can show that label text is
		// HTML-escaped while the value attribute carries the raw id.
		nodes = tree(OrgSelectTree.class, sub, map("inputType", "checkbox"));
		assertEquals("<input type='checkbox' name='orgSelectID' value='" + engineer + "'/><label>工程师</label>",
				nodes.get(0).getText());
		assertEquals("<input type='checkbox' name='orgSelectID' value='" + find(sub, "二组 <R&D>") + "'/><label>二组 &lt;R&amp;D&gt;</label>",
				nodes.get(1).getText());
		assertEquals("研发部", byId(tree(OrgSelectTree.class, null, map()), unit).getText());
		// With the id um-sel.1, the link calls a function prefixed umsel1_, which is the id with
		// its hyphen and dot removed.
		assertTrue(tree(UmSelectAction.class, unit, map("id", "um-sel.1")).get(0).getText()
				.startsWith("<a href=\"javascript:umsel1_func_showOrg('" + sub + "','"));
		OrgInfoAction.moveEmployee(map("type", "0", "employees", zhao, "orgSelect", engineer), B.request);
		row = table(UmSelectAction.class, map("orgId", unit)).get(0);
		// In the user selector, objid holds the login name, while in OrgInfoAction rows it holds
		// the employee id.
		assertEquals("zhaoer", row.get("objid"));
		// Once unescaped, the title shows the renamed sub-unit 测试部 with plain arrows.
		assertEquals("<a href='#' title=\"研发部 -> 测试部 -> \">工程师</a>",
				StringEscapeUtils.unescapeHtml((String) row.get("position")));
	}

	@Test
	public void rolesScreen() throws Exception {
		OrgRoleAction action = new OrgRoleAction();
		// Roles are created under 99999, which is where find looks for them below.
		assertTrue(action.addRole(map("name", "审核员", "desc", "审"), B.request));
		assertTrue(action.addRole(map("name", "会计", "desc", ""), B.request));
		// A duplicate name is refused with an exception both when adding a role and when renaming
		// another role to that name.
		refused(action, map("name", "审核员"), "【审核员】已经存在，请重新添加");
		String role = find("99999", "审核员");
		refused(action, map("orgId", find("99999", "会计"), "name", "审核员"), "【审核员】已经存在，请重新添加");
		assertTrue(action.modifyRole(map("orgId", role, "name", "复核员", "desc", "复"), B.request));
		assertTrue(ids(table(OrgRoleAction.class, map())).contains(role));
		TreeNode node = byId(tree(OrgRoleAction.class, null, map()), role);
		assertEquals("stk_tree_icon_role", node.getIcon());
		assertTrue(node.getText().contains("title=\"复\">复核员</a>"));

		// addUser takes semicolon-separated login names and reports the successes against the
		// total; nobody has no account, so 2 of 3 succeed.
		assertEquals("成功：2，总共：3", call(new Callable<String>() {
			public String call() {
				return new OrgRoleAction().addUser(map("orgId", find("99999", "复核员"), "userIds", "wangyi;zhaoer;nobody"), B.request);
			}
		}));
		try {
			// A role with bound users cannot be deleted; the exception message is compared exactly
			// as the action gives it.
			action.delRole(map("orgId", role), B.request);
			fail();
		} catch (RuntimeException e) {
			assertEquals("改角色绑定了员工，无法删除", e.getMessage());
		}
		List<Map> users = table(OrgRoleUserAction.class, map("orgId", role));
		assertEquals(2, users.size());
		Map first = wang.equals(users.get(0).get("objid")) ? users.get(0) : users.get(1);
		assertEquals("wangyi", first.get("loginName"));
		assertEquals("王一", first.get("name"));
		List<Map<String, String>> checked = new ArrayList<Map<String, String>>();
		// The role-user plugin gets each checked row keyed userid, built from the row's userId
		// column.
		for (Map u : users) {
			checked.add(map("userid", (String) u.get("userId")));
		}
		assertEquals(Boolean.TRUE, new TableControl().callCheckBoxPlugin(OrgRoleUserAction.class.getName(), checked,
				map("orgId", role), B.request));
		assertEquals(0, table(OrgRoleUserAction.class, map("orgId", role)).size());
		// Once all users are unbound, the role can be deleted.
		assertTrue(action.delRole(map("orgId", role), B.request));
		assertNull(FINDER.getOrgObject(role));

		// the org context and tag stay joined to the org finder
		assertNull(OrgContext.getInstance().getOrg());
	}

	/**
	 * One checked table row carrying only objid, the shape the org plugin reads.
	 */
	private static List<Map<String, String>> checked(String objid) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		rows.add(map("objid", objid));
		return rows;
	}

	/**
	 * Calls modifyRole when params carry an orgId and addRole otherwise. Passes only if that call
	 * throws a RuntimeException with exactly this message; the AssertionError from fail is not
	 * caught here.
	 */
	private static void refused(OrgRoleAction action, Map<String, String> params, String message) {
		try {
			if (params.containsKey("orgId")) {
				action.modifyRole(params, B.request);
			} else {
				action.addRole(params, B.request);
			}
			fail(message);
		} catch (RuntimeException e) {
			assertEquals(message, e.getMessage());
		}
	}

	/**
	 * Registers the user through the console's call, with the password and its confirmation
	 * matching, and the 姓名 field as the display name. It then maps the new user id to its employee
	 * id through the org finder.
	 */
	private static String employee(final String logonName, String realName) throws Exception {
		final Map<String, String> user = new HashMap<String, String>(map("J_username", logonName, "J_password", "pw",
				"confpassword", "pw", "姓名", realName));
		call(new Callable<String>() {
			public String call() {
				return UserInfoAPI.createNewUser(user, B.request);
			}
		});
		return FINDER.getEmployeeByUserId(UMFactory.getUMClient().getUserByName(logonName)).getId();
	}

	/**
	 * Searches below parent with a DOWN path query on orgname and returns null when nothing
	 * matches; the name is placed inside single quotes, so it must not contain one.
	 */
	private static String find(String parent, String name) {
		IOrgObject o = FINDER.findOrgObjectByPath(FINDER.getOrgObject(parent), "DOWN(orgname='" + name + "')");
		return o == null ? null : o.getId();
	}

	/**
	 * A null id asks genTree for the top level; any other id asks genChildren for that node's
	 * children.
	 */
	private static List<TreeNode> tree(final Class<?> c, final String id, final Map<String, String> params) throws Exception {
		return call(new Callable<List<TreeNode>>() {
			public List<TreeNode> call() throws Exception {
				return id == null ? new TreeControl().genTree(c.getName(), params, B.request)
						: new TreeControl().genChildren(c.getName(), id, params, B.request);
			}
		});
	}

	/**
	 * Keeps only the rows list from the table result and drops the rest of the map.
	 */
	private static List<Map> table(final Class<?> c, final Map<String, String> params) throws Exception {
		return call(new Callable<List<Map>>() {
			public List<Map> call() throws Exception {
				return (List<Map>) new TableControl().getTable(c.getName(), params, B.request).get("rows");
			}
		});
	}

	private static <T> T call(Callable<T> c) throws Exception {
		return B.call(c);
	}

	/**
	 * Joins each row's objid with commas: rows for a and then b give "a,b", and an empty list
	 * gives "".
	 */
	private static String ids(List<Map> rows) {
		StringBuilder sb = new StringBuilder();
		for (Map row : rows) {
			sb.append(sb.length() == 0 ? "" : ",").append(row.get("objid"));
		}
		return sb.toString();
	}

	/**
	 * Strips tags with a regex, so "<b>x</b>" becomes "x"; entities such as &lt; are left as they
	 * are.
	 */
	private static String names(List<TreeNode> nodes) {
		StringBuilder sb = new StringBuilder();
		for (TreeNode n : nodes) {
			sb.append(sb.length() == 0 ? "" : ",").append(n.getText().replaceAll("<[^>]*>", ""));
		}
		return sb.toString();
	}

	/**
	 * Swaps only the exact reverse order: with ids "b,a" it returns "a,b", and any other string
	 * comes back unchanged.
	 */
	private static String sorted(String ids, String a, String b) {
		return ids.equals(b + "," + a) ? a + "," + b : ids;
	}

	/**
	 * Throws IndexOutOfBoundsException on an empty list.
	 */
	private static TreeNode last(List<TreeNode> nodes) {
		return nodes.get(nodes.size() - 1);
	}

	/**
	 * Throws an AssertionError, so the test fails and names the missing id.
	 */
	private static TreeNode byId(List<TreeNode> nodes, String id) {
		for (TreeNode n : nodes) {
			if (n.getId().equals(id)) {
				return n;
			}
		}
		throw new AssertionError(id + " not in the tree");
	}
}
