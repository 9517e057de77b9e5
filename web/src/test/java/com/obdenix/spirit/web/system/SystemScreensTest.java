/*
 * Drives the system config action and API, the dictionary screens through the generic table and
 * tree controls, and DWR call authorisation, checking results against the contexts that cache the
 * same data. systemConfig and dictionary change shared config and dictionary rows and check each
 * change through both the screen and the context. remoteCallsNeedLogin builds its own DWR
 * environment around one WebTestSupport browser and logs that browser in halfway, so the same
 * batch is tried without and then with a user.
 */
package com.obdenix.spirit.web.system;

import static com.obdenix.spirit.web.WebTestSupport.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obdenix.spirit.web.WebTestSupport;
import com.obdenix.spirit.web.um.UserInfoAPI;
import com.obdenix.spirit.webcontrol.table.TableControl;
import com.obdenix.spirit.webcontrol.tree.TreeControl;
import com.obdenix.spirit.webcontrol.tree.TreeNode;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringEscapeUtils;
import org.directwebremoting.Container;
import org.directwebremoting.WebContext;
import org.directwebremoting.WebContextFactory;
import org.directwebremoting.extend.Call;
import org.directwebremoting.extend.Calls;
import org.directwebremoting.extend.ModuleManager;
import org.directwebremoting.extend.RealScriptSession;
import org.directwebremoting.extend.Replies;
import org.junit.Test;

/**
 * System config (Struts action, context, API), and the dictionary screens and context.
 */
public class SystemScreensTest {

	@Test
	public void systemConfig() {
		SystemConfigAction action = new SystemConfigAction();
		// getSystemConfig fills configMap in three levels: headerItem lists headers, a header's
		// key lists its groups, and a group's key lists its items. Here UM leads to USERSYSN,
		// which has two items.
		assertEquals("systemconfig", action.getSystemConfig());
		List<ISystemConfig> headers = (List<ISystemConfig>) action.getConfigMap().get("headerItem");
		assertEquals("UM", headers.get(0).getKey());
		assertEquals("USERSYSN", ((List<ISystemConfig>) action.getConfigMap().get("UM")).get(0).getKey());
		List<ISystemConfig> items = (List<ISystemConfig>) action.getConfigMap().get("USERSYSN");
		assertEquals(2, items.size());
		// Looked up with lower-case default here and upper-case DEFAULT below; both lookups find
		// the item.
		ISystemConfig cycle = SystemConfigContext.getInstance().getConfigItem("default", "USERSYSN_CYCLE");
		assertTrue(items.contains(cycle));

		// the page posts classID / configValue
		action = new SystemConfigAction();
		// classID and configValue are parallel arrays, so the value at index i goes to the item id
		// at index i.
		action.setClassID(new String[] { String.valueOf(cycle.getId()) });
		action.setConfigValue(new String[] { "12" });
		assertEquals("systemconfig", action.modifySystemConfig());
		ISystemConfig changed = SystemConfigContext.getInstance().getConfigItem("DEFAULT", "USERSYSN_CYCLE");
		assertEquals("12", changed.getValue());
		assertTrue(((List<ISystemConfig>) action.getConfigMap().get("USERSYSN")).contains(changed));
		// Changes the value again through the context, without the action.
		SystemConfigContext.getInstance().editSystemConfig(String.valueOf(cycle.getId()), "24");
		assertNull(SystemConfigContext.getInstance().getConfigItem("DEFAULT", "NO_SUCH_KEY"));

		SystemConfigAPI api = SystemConfigAPI.getInstance();
		api.addItem("扩展", "DEFAULT");
		assertTrue(api.getHeaderItem("default").contains("扩展"));
		api.addItem("DEFAULT", "项", "a", "string", null, "类", false, true);
		// The item reads back with getCanmodify FALSE, yet editSystemConfig still changes its
		// value, as getChildClass for 类 shows.
		ISystemConfig item = api.getConfigItem("default", "项");
		assertEquals(Boolean.FALSE, item.getCanmodify());
		api.editSystemConfig(String.valueOf(item.getId()), "b");
		assertEquals("b", api.getChildClass("类", "default").get(0).getValue());
	}

	@Test
	public void dictionary() throws Exception {
		SystemDictContext context = SystemDictContext.getInstance();
		// Predicts the next catalog's key number as the current maximum plus one; after two adds
		// the maximum is keyNo + 1, so 性别 got keyNo.
		int keyNo = SystemDictCatalog.getMaxNum(context.getParentClass()) + 1;
		assertEquals("添加数据字典成功", SystemDictCatalog.addDict(map("caption", "性别", "state", "可写"), null));
		assertEquals("添加数据字典成功", SystemDictCatalog.addDict(map("caption", "学历"), null));
		assertEquals(keyNo + 1, SystemDictCatalog.getMaxNum(context.getParentClass()));
		assertFalse(context.isRootEmpty());
		Map catalog = row(SystemDictCatalog.class, map(), "caption", "学历");
		// Added without a state, the catalog reads back as 只读; the edit below renames it and sets
		// it to 可写.
		assertEquals("只读", catalog.get("state"));
		assertEquals("修改成功", SystemDictCatalog.editDict(map("objid", String.valueOf(catalog.get("objid")),
				"caption", "学位", "state", "可写"), null));
		assertEquals("可写", row(SystemDictCatalog.class, map(), "caption", "学位").get("state"));

		String no = String.valueOf(keyNo);
		assertEquals("添加词汇名称成功", SystemDict.addItem(map("keyNo", no, "keyValue", "1", "caption", "男", "state", "可写"), null));
		assertEquals("添加词汇名称成功", SystemDict.addItem(map("keyNo", no, "keyValue", "2", "caption", "女"), null));
		// A non-numeric keyNo comes back as the failure message, not as an exception.
		assertEquals("添加词汇名称失败", SystemDict.addItem(map("keyNo", "x", "keyValue", "3", "caption", "?"), null));
		boolean found = false;
		for (TreeNode node : new TreeControl().genTree(SystemDict.class.getName(), map(), null)) {
			// Tree node text is HTML-escaped, so it is unescaped before being compared with the
			// link that queries the category's children.
			found |= StringEscapeUtils.unescapeHtml(node.getText()).equals("<a href='javascript:queryChildren(" + no + ")'>性别(" + no + ")</a>");
		}
		assertTrue(found);
		assertEquals(2, table(SystemDict.class, map("keyNo", no)).size());
		Map female = row(SystemDict.class, map("keyNo", no), "keyValue", "2");
		// 女 was added without a state and so is 只读; the edit changes its keyValue from 2 to F.
		assertEquals("只读", female.get("state"));
		assertEquals("修改成功", SystemDict.editItem(map("objid", String.valueOf(female.get("objid")), "keyValue", "F",
				"caption", "女士", "state", "可写"), null));

		// The context sees the new key value at once; an unknown value gives an entry whose item
		// is null, not a null entry.
		assertEquals("女士", context.getDict(keyNo, "F").getItem());
		assertNull(context.getDict(keyNo, "none").getItem());
		assertEquals(2, context.getDictInfoByNo(keyNo).size());
		assertEquals(3, context.getChildClass(keyNo).size());
		assertEquals("1", context.getDictInfoByName("男").get(0).getKeyvalue());

		// delete by checkbox: one entry, then a whole category with its entries
		assertEquals("删除成功", new TableControl().callCheckBoxPlugin(SystemDict.class.getName(),
				checked(String.valueOf(female.get("objid"))), map(), null));
		// Once F is deleted, 男 with keyValue 1 is the first child.
		assertEquals("1", context.getChildClassByNo(keyNo).get(0).getKeyvalue());
		assertEquals("删除成功", new TableControl().callCheckBoxPlugin(SystemDictCatalog.class.getName(),
				checked(String.valueOf(row(SystemDictCatalog.class, map(), "caption", "性别").get("objid"))), map(), null));
		// Deleting the catalog row also removes its entries.
		assertTrue(context.getChildClass(keyNo).isEmpty());
	}

	@Test
	public void remoteCallsNeedLogin() throws Exception {
		// DWR's context for one browser: its HTTP session and the scripts queued for it
		final WebTestSupport b = new WebTestSupport();
		final List<String> queued = new ArrayList<String>();
		// One proxy implements the container, context builder, web context, script session and
		// module manager. addScript calls are recorded, getSession returns the browser's session,
		// and hashCode answers 0 because a null cannot become an int. Any method whose return type
		// the proxy satisfies returns the proxy itself, so chained lookups stay inside it; all
		// else gets null.
		Object dwr = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Container.class,
				WebContextFactory.WebContextBuilder.class, WebContext.class, RealScriptSession.class, ModuleManager.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						if (m.getName().equals("addScript")) {
							queued.add(args[0].toString());
						}
						return m.getName().equals("getSession") ? b.session : m.getName().equals("hashCode") ? 0
								: m.getReturnType().isInstance(proxy) ? proxy : null;
					}
				});
		// Attaching makes WebContextFactory hand out this proxy as the current context.
		WebContextFactory.attach((Container) dwr);
		final AjaxAuthorizationInterceptor remoter = new AjaxAuthorizationInterceptor();
		remoter.setModuleManager((ModuleManager) dwr);
		Callable<Replies> batch = new Callable<Replies>() {
			public Replies call() {
				Calls calls = new Calls();
				// One batch of two calls: canAutoLogin, then getTable, told apart by their ids 0
				// and 1.
				calls.addCall(new Call("0", "UserInfoAPI", "canAutoLogin"));
				calls.addCall(new Call("1", "TableControl", "getTable"));
				return remoter.execute(calls);
			}
		};
		// without a login the exempt call runs, the other is answered with the error
		Replies replies = b.call(batch);
		// The unauthenticated batch queues exactly one script.
		assertEquals("[[stk.timeout();]]", queued.toString());
		assertNull(replies.getReply(0).getThrowable());
		assertTrue(replies.getReply(1).getThrowable() instanceof SecurityException);

		WebTestSupport.createFirstUser("dwruser", "pw");
		assertEquals("", b.call(new Callable<String>() {
			public String call() {
				return new UserInfoAPI().logonCheck("dwruser", "pw", 0, b.request);
			}
		}));
		// Once logged in, getTable succeeds and the queue stays at one script, so nothing more was
		// queued.
		assertNull(b.call(batch).getReply(1).getThrowable());
		assertEquals(1, queued.size());
	}

	private static List<Map<String, String>> checked(String objid) {
		return new ArrayList<Map<String, String>>(Collections.singletonList(map("objid", objid)));
	}

	private static List<Map> table(Class<?> c, Map<String, String> params) throws Exception {
		// The control returns a map whose rows entry holds the table rows.
		return (List<Map>) new TableControl().getTable(c.getName(), params, null).get("rows");
	}

	private static Map row(Class<?> c, Map<String, String> params, String key, String value) throws Exception {
		// Returns the first row whose column equals value, and fails the test with AssertionError
		// when none does.
		for (Map row : table(c, params)) {
			if (value.equals(row.get(key))) {
				return row;
			}
		}
		throw new AssertionError(value + " not in the table");
	}
}
