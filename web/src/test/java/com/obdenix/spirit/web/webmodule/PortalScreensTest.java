/*
 * Drives the portal's public-message, cache and module screens mainly through TableControl, the
 * context singletons and WebmoduleAware, then checks the returned row maps and stored records. The
 * tests share one database: MetaDBTemplate reads records back, and rename writes SPRT_SYSMENU
 * through its own JDBC connection. The helpers table, row, names and checked turn table-control
 * output into row lists and build checkbox selections. Within publicMessages the order matters:
 * messages are sent before any inbox is read, because a reader's first read is what creates its
 * copies.
 */
package com.obdenix.spirit.web.webmodule;

import static com.obdenix.spirit.web.WebTestSupport.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obdenix.base.metadb.MetaDBTemplate;
import com.obdenix.spirit.um.client.UMFactory;
import com.obdenix.spirit.web.WebTestSupport;
import com.obdenix.spirit.web.cache.CacheAction;
import com.obdenix.spirit.web.cache.MetadbCache;
import com.obdenix.spirit.web.cache.MetadbCacheContext;
import com.obdenix.spirit.web.message.IPrivateMessage;
import com.obdenix.spirit.web.message.PublicMessageBox;
import com.obdenix.spirit.web.message.PublicMessageContext;
import com.obdenix.spirit.web.sysmenu.ISysMenu;
import com.obdenix.spirit.web.sysmenu.SysMenuContext;
import com.obdenix.spirit.web.system.SessionContainer;
import com.obdenix.spirit.web.um.UserInfoAPI;
import com.obdenix.spirit.web.userconfig.IUserConfig;
import com.obdenix.spirit.web.userconfig.WebmoduleAware;
import com.obdenix.spirit.webcontrol.table.TableControl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Public messages and inbox, the caches screen, and portal modules and theme.
 */
public class PortalScreensTest {

	@Test
	public void publicMessages() throws Exception {
		// Formatted as yyyy-MM-dd, so this message starts on the current day and counts as
		// current.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// Content without a start time is refused with "0", and a start time without content with
		// "1"; only complete messages return the success text.
		assertEquals("0", PublicMessageContext.sendPublicMsg(map("msgContent", "x"), null));
		assertEquals("1", PublicMessageContext.sendPublicMsg(map("startTime", today), null));
		assertEquals("发送成功", PublicMessageContext.sendPublicMsg(map("messageTitle", "通知", "startTime", today,
				"msgContent", "明天放假", "curUser", "sender", "curUserName", "管理员"), null));
		// The explicit window and the markup characters in the content let the escaping be checked
		// later.
		assertEquals("发送成功", PublicMessageContext.sendPublicMsg(map("startTime", "2000-01-01", "endTime", "2999-01-01",
				"msgContent", "无标题 <R&D>", "curUser", "sender"), null));
		// This message starts in the future, so the two-message inbox counts below leave it out.
		PublicMessageContext.sendPublicMsg(map("startTime", "2999-01-01", "msgContent", "以后"), null);
		// row matches on a title substring, so "通知" finds the first message; no end time shows as
		// "不限".
		Map sent = row(table(PublicMessageContext.class, map()), "通知");
		assertEquals("不限", sent.get("enddate"));
		assertEquals("通知", sent.get("realtitle"));

		// the inbox copies the current public messages once; unread ones are bold
		assertEquals(2, new PublicMessageBox().getNewPrivateMsg("reader1"));
		List<Map> inbox = table(PublicMessageBox.class, map("curUser", "reader1", "curUserName", "读者"));
		assertEquals(2, inbox.size());
		assertTrue(row(inbox, "通知").get("title").toString().contains("font-weight:bold"));
		// The sender appears as the display name followed by the escaped user id.
		assertEquals("管理员&lt;sender&gt;", row(inbox, "通知").get("senderinfo"));
		assertTrue(row(inbox, "无标题").get("title").toString().endsWith(">无标题 &lt;R&amp;D&gt;</span>"));
		// The sender's own list escapes the same title, inside a padded span.
		assertEquals("<span style='padding-left:5px;'>无标题 &lt;R&amp;D&gt;</span>",
				row(table(PublicMessageContext.class, map()), "无标题").get("title"));
		// A second read creates no further copies, and afterwards the new-message count for
		// reader1 is zero.
		assertEquals(2, table(PublicMessageBox.class, map("curUser", "reader1")).size());
		assertEquals(0, new PublicMessageBox().getNewPrivateMsg("reader1"));
		// Reading as reader2 creates reader2's copies, which the sender-delete checks below depend
		// on.
		table(PublicMessageBox.class, map("curUser", "reader2"));

		// reader1 deletes its copy (marked), then the sender deletes the message: reader1's copy goes,
		// reader2's is marked and goes when reader2 deletes it
		WebTestSupport b = new WebTestSupport();
		// The session counter starts at 2, so the delete below is seen lowering it to 1.
		b.session.setAttribute("msgCount", "2");
		String copy1 = String.valueOf(row(inbox, "通知").get("objid"));
		// Passing the box class name makes the checkbox plugin delete the checked copy from
		// reader1's inbox.
		assertEquals("删除成功", new TableControl().callCheckBoxPlugin(PublicMessageBox.class.getName(), checked(copy1), map(), b.request));
		assertEquals("1", b.session.getAttribute("msgCount"));
		assertEquals(1, table(PublicMessageBox.class, map("curUser", "reader1")).size());
		// a session without a counted inbox deletes too
		assertEquals("删除成功", new TableControl().callCheckBoxPlugin(PublicMessageBox.class.getName(),
				checked(String.valueOf(row(inbox, "无标题").get("objid"))), map(), new WebTestSupport().request));
		assertEquals(0, table(PublicMessageBox.class, map("curUser", "reader1")).size());
		assertEquals("删除成功", new TableControl().callCheckBoxPlugin(PublicMessageContext.class.getName(),
				checked(String.valueOf(sent.get("objid"))), map(), null));
		// Once the sender deletes the message, reader1's already-deleted copy is gone from
		// SPRT_PRIMESSAGE.
		assertEquals(null, new MetaDBTemplate().get("SPRT_PRIMESSAGE", Integer.valueOf(copy1)));
		Map copy2 = row(table(PublicMessageBox.class, map("curUser", "reader2")), "通知");
		// reader2 never deleted its copy, so the row stays but is flagged as deleted by the
		// sender.
		assertEquals(Boolean.TRUE, ((IPrivateMessage) new MetaDBTemplate().get("SPRT_PRIMESSAGE", copy2.get("objid"))).getAddresserdel());
		// When the reader deletes a copy the sender already deleted, the row itself is removed.
		new PublicMessageBox().deleteMessage((Integer) copy2.get("objid"));
		assertEquals(null, new MetaDBTemplate().get("SPRT_PRIMESSAGE", copy2.get("objid")));
	}

	@Test
	public void caches() throws Exception {
		// The lower-case filter matches the three upper-case SPRT_SYS entity names, so matching
		// ignores case.
		List<Map> rows = table(MetadbCache.class, map("entityName", "sprt_sys"));
		assertEquals("SPRT_SYSCONFIG,SPRT_SYSDICT,SPRT_SYSMENU", names(rows, "entityname"));
		assertEquals("平台管理控制台", rows.get(0).get("catalogname"));
		assertEquals("SPRT_SYSMENU", names(table(MetadbCache.class, map("entityInfo", "菜单")), "entityname"));
		// SPRT_USERINFO is not among the cached entities, so the filter returns no rows.
		assertEquals(0, table(MetadbCache.class, map("entityName", "SPRT_USERINFO")).size());
		assertEquals("平台管理控制台", MetadbCacheContext.getInstance().getEntityInfo("SPRT_SYSMENU", null).get(0).getCatalogName());

		// a row changed behind the cache shows after a refresh
		SysMenuContext menus = SysMenuContext.getInstance();
		// The direct SQL update bypasses the cache, so the menu below still shows the old name
		// until a refresh.
		rename(9, "字典");
		assertEquals("数据字典", menus.getChildren(7).get(1).getName());
		assertTrue(new CacheAction().refreshCache(map("entity", "SPRT_SYSMENU"), null));
		assertEquals("字典", menus.getChildren(7).get(1).getName());
		// The name is restored and all caches are reloaded, leaving the shared menu data as the
		// other tests expect it.
		rename(9, "数据字典");
		assertTrue(new CacheAction().refreshAllCache(map(), null));
		assertEquals("数据字典", menus.getChildren(7).get(1).getName());
	}

	@Test
	public void portalModules() throws Exception {
		List<IWebmodule> active = WebmoduleContext.getInstance().getWebmoduleList("DEFAULT");
		assertEquals(2, active.size());
		assertEquals("我的菜单", active.get(1).getName());
		Map ajax = WebmoduleContext.getInstance().getWebmoduleAjax(map("objid", "2"), null);
		assertEquals("icon_menu", ajax.get("iconClass"));
		// The demo module builds its config without a request.
		WebmoduleConfig demo = new DemoWebmodule().initWebmodule(null);
		assertEquals("100%", demo.getAllModule().get("1").get("width"));
		assertEquals("50%", demo.getActiveModule().get(1).getWidth());

		final WebTestSupport b = new WebTestSupport();
		WebTestSupport.createFirstUser("portaladmin", "pw");
		// Logging on inside b.call ties the new user to b's session, which the WebmoduleAware
		// calls below read.
		b.call(new Callable<String>() {
			public String call() {
				return new UserInfoAPI().logonCheck("portaladmin", "pw", 0, b.request);
			}
		});
		WebmoduleAware aware = new WebmoduleAware();
		// A fresh user gets the default theme, the 7/3 layout and no active modules.
		assertEquals("default", aware.loadTheme(b.request));
		WebmoduleConfig config = aware.initWebmodule(b.request);
		assertEquals(WebmoduleLayout.COL_7_3, config.getLayout());
		assertTrue(config.getActiveModule().isEmpty());

		// The second module carries only an id, so its width and height fall back to defaults.
		Map<String, String>[] modules = new Map[] { map("id", "1", "width", "50%", "height", "200px"), map("id", "2") };
		// Layout "2" becomes COL_1_1, and the count 2 reads back as top module "2".
		aware.saveWebmodule(map("layout", "2"), modules, 2, null, b.request);
		config = aware.initWebmodule(b.request);
		assertEquals(WebmoduleLayout.COL_1_1, config.getLayout());
		assertEquals("200px", config.getActiveModule().get(0).getHeight());
		assertEquals("2", config.getTopModule());
		// recoverWebmodule writes the layout "1;2;" both to the stored user config and to the
		// session copy.
		aware.recoverWebmodule(b.request);
		String userId = UMFactory.getUMClient().getUserByName("portaladmin");
		assertEquals("1;2;", ((IUserConfig) new MetaDBTemplate().get("SPRT_USERCONFIG", "UserId", userId)).getModuleLayout());
		assertEquals("1;2;", SessionContainer.getInstance(b.request).getUserConfig().getModuleLayout());
		aware.saveTheme("blue", b.request);
		assertEquals("blue", aware.loadTheme(b.request));
	}

	/**
	 * Opens its own connection to the in-memory HSQLDB (or to the metadb.jdbc.url property if
	 * set), and closing it in finally also releases the statement.
	 */
	private static void rename(int menuId, String name) throws Exception {
		Connection c = DriverManager.getConnection(System.getProperty("metadb.jdbc.url", "jdbc:hsqldb:mem:console-test"), "SA", "");
		try {
			PreparedStatement s = c.prepareStatement("UPDATE SPRT_SYSMENU SET Name = ? WHERE objid = ?");
			s.setString(1, name);
			s.setInt(2, menuId);
			s.executeUpdate();
		} finally {
			c.close();
		}
	}

	/**
	 * Wraps the single objid key map in a mutable ArrayList rather than the fixed singleton list.
	 */
	private static List<Map<String, String>> checked(String objid) {
		return new ArrayList<Map<String, String>>(Collections.singletonList(map("objid", objid)));
	}

	/**
	 * Calls getTable without a request and returns only its "rows" entry.
	 */
	private static List<Map> table(Class<?> c, Map<String, String> params) throws Exception {
		return (List<Map>) new TableControl().getTable(c.getName(), params, null).get("rows");
	}

	/**
	 * String.valueOf turns a missing title into "null" instead of throwing; no match fails the
	 * test with an AssertionError.
	 */
	private static Map row(List<Map> rows, String title) {
		for (Map row : rows) {
			if (String.valueOf(row.get("title")).contains(title)) {
				return row;
			}
		}
		throw new AssertionError(title + " not in the table");
	}

	/**
	 * Joins the column in table order with commas; an empty list gives an empty string.
	 */
	private static String names(List<Map> rows, String key) {
		StringBuilder sb = new StringBuilder();
		for (Map row : rows) {
			sb.append(sb.length() == 0 ? "" : ",").append(row.get(key));
		}
		return sb.toString();
	}
}
