/*
 * Exercises UserInfoAPI as a browser would: each call runs through WebTestSupport.call with that
 * browser's request and session. Results are checked in the session container, the UM and org
 * services, and the local MetaDB tables. A class-level setup creates the admin user whose id the
 * tests compare against. usersScreen creates, finds, edits, syncs and deletes one user in a fixed
 * order, each step relying on the state the one before left. propertyConfig adds, renames and
 * removes property definitions, ending with none of its own left.
 */
package com.obdenix.spirit.web.um;

import static com.obdenix.spirit.web.WebTestSupport.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obdenix.base.metadb.MetaDBTemplate;
import com.obdenix.spirit.org.client.OrgFactory;
import com.obdenix.spirit.um.client.UMFactory;
import com.obdenix.spirit.web.WebTestSupport;
import com.obdenix.spirit.web.system.AuthorizationInterceptor;
import com.obdenix.spirit.web.system.ISessionContainer;
import com.obdenix.spirit.web.system.SessionContainer;
import com.obdenix.spirit.web.um.cache.PrecachedLoader;
import com.obdenix.spirit.web.um.cache.UMCacheHelper;
import com.obdenix.spirit.web.um.cache.UMCacheManager;
import com.obdenix.spirit.web.um.cache.UMLoader;
import com.obdenix.spirit.web.userconfig.IUserConfig;
import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionInvocation;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.struts2.ServletActionContext;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Log in / out, session container, auto login, Struts authorisation, and the users screen,
 * through UserInfoAPI, each call as one web request of one browser.
 */
public class UserInfoAPITest {
	/**
	 * Id of the first user, compared with what the session container and the user config hold
	 * after login.
	 */
	private static String adminId;
	private final UserInfoAPI api = new UserInfoAPI();

	@BeforeClass
	public static void firstUser() {
		adminId = WebTestSupport.createFirstUser("admin", "admin");
	}

	@Test
	public void logOnAndOut() throws Exception {
		final WebTestSupport b = new WebTestSupport();
		// Before any login the interceptor answers logout instead of the action's invoked.
		assertEquals("logout", intercept(b));
		assertEquals("用户名或密码输入错误", logon(b, "admin", "wrong"));
		assertEquals("当前用户不存在", logon(b, "nobody", "x"));
		assertFalse(isLogon(b));

		// An empty message means success; login fills the session container and leaves
		// SPRT_USERINFO and SPRT_USERCONFIG rows.
		assertEquals("", logon(b, "admin", "admin"));
		ISessionContainer sc = SessionContainer.getInstance(b.session);
		assertEquals(adminId, sc.getUserInfo().getUserid());
		assertEquals(adminId, sc.getUserConfig().getUserId());
		assertNotNull(new MetaDBTemplate().get("SPRT_USERINFO", "username", "admin"));
		assertNotNull(new MetaDBTemplate().get("SPRT_USERCONFIG", "UserId", adminId));
		assertTrue(isLogon(b));
		assertEquals("invoked", intercept(b));

		// a new session container is filled again from the UM session
		b.session.removeAttribute(ISessionContainer.SESSION_CONTAINER_KEY);
		assertTrue(b.call(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return api.canAutoLogin(b.request);
			}
		}));
		b.call(new Callable<Object>() {
			public Object call() throws Exception {
				api.loadUmSessionToSession(b.request);
				return null;
			}
		});
		assertEquals("admin", SessionContainer.getInstance(b.session).getUserInfo().getUsername());

		b.call(new Callable<Object>() {
			public Object call() throws Exception {
				// Created within the logged-in request before logOut; its login is refused below
				// with the locked message.
				UMFactory.getUMClient().getSession().createUser("locked", "pw", true, Collections.<String, String>emptyMap(),
						Collections.<String, String>emptyMap(), Collections.<String>emptySet());
				api.logOut(b.session);
				return null;
			}
		});
		assertFalse(isLogon(b));
		assertNull(SessionContainer.getInstance(b.session).getUserInfo());
		assertEquals("logout", intercept(b));
		assertEquals("当前用户被锁定", logon(b, "locked", "pw"));
	}

	@Test
	public void usersScreen() throws Exception {
		final WebTestSupport b = new WebTestSupport();
		assertEquals("", logon(b, "admin", "admin"));
		// 姓名 is a user property beside the J_ account fields, and a copy of the map is passed on
		// each call.
		final HashMap<String, String> user = new HashMap<String, String>(map("J_username", "zhang", "J_password", "pw1",
				"confpassword", "pw1", "姓名", "张三"));
		assertEquals("创建用户成功", b.call(new Callable<String>() {
			public String call() {
				return UserInfoAPI.createNewUser(new HashMap<String, String>(user), b.request);
			}
		}));
		final String userId = UMFactory.getUMClient().getUserByName("zhang");
		assertEquals("zhang", OrgFactory.getOrgFinder().getEmployeeByUserId(userId).getName());
		// Each refusal arrives as a RuntimeException carrying the message: first a name that is
		// taken, then, under a new name, a confirm password that differs.
		assertRefused(b, user, "用户名已存在,请重新添加用户");
		user.put("J_username", "li");
		user.put("confpassword", "other");
		assertRefused(b, user, "密码和确认密码不一致，请重新输入");

		// logonName matches part of a name, so han finds zhang; name matches the 姓名 property, so 张
		// finds 张三 and 李 finds nothing yet.
		assertEquals(userId, singleRow(b, map("logonName", "han")).get("userid"));
		assertEquals("张三", singleRow(b, map("userID", userId, "name", "张")).get("姓名"));
		assertEquals(0, table(b, map("name", "李")).size());

		assertEquals("修改用户信息成功", b.call(new Callable<String>() {
			public String call() {
				return UserInfoAPI.updateUserInfo(map("userID", userId, "userName", "zhang2", "姓名", "李四"), b.request);
			}
		}));
		assertEquals("李四", singleRow(b, map("logonName", "zhang2")).get("姓名"));

		// a local copy, then the periodic sync's load: changes in UM reach SPRT_USERPROPERTY
		b.call(new Callable<Object>() {
			public Object call() {
				api.syncInLocal("zhang2", "default");
				return null;
			}
		});
		assertEquals("李四", localProperty(userId));
		b.call(new Callable<String>() {
			public String call() {
				return UserInfoAPI.updateUserInfo(map("userID", userId, "userName", "zhang2", "姓名", "王五"), b.request);
			}
		});
		// The last argument is the interval; liveLoad reads the user from UM and writes changed
		// properties to SPRT_USERPROPERTY.
		PrecachedLoader<String, UMCacheHelper> sync = new PrecachedLoader<String, UMCacheHelper>(new UMLoader(),
				new UMCacheManager(), null, null, 1);
		try {
			assertEquals("zhang2", sync.liveLoad(userId).getUserName());
			assertEquals("王五", localProperty(userId));
			// an interval of 0 precaches once; one cache per user, loaded from UM when empty
			UMCacheManager manager = new UMCacheManager();
			// getCache returns the same object each time for the same user.
			assertSame(manager.getCache(userId), manager.getCache(userId));
			PrecachedLoader<String, UMCacheHelper> once = new PrecachedLoader<String, UMCacheHelper>(new UMLoader(),
					manager, null, null, 0);
			assertEquals("王五", once.load(userId).getPropertyMap().get("姓名"));
			once.shutdown();
			// a UM failure is reported and keeps the local copy
			System.setProperty("service.mode", "webservice");
			System.setProperty("webservice.url", "http://localhost:1/services/CallService");
			try {
				sync.liveLoad(userId);
				fail();
			} catch (IOException e) {
				assertEquals("王五", localProperty(userId));
			} finally {
				System.clearProperty("service.mode");
				System.clearProperty("webservice.url");
			}
			// a property removed in UM is removed from the local copy
			b.call(new Callable<String>() {
				public String call() {
					// Saved without 姓名, so the property no longer exists in UM.
					return UserInfoAPI.updateUserInfo(map("userID", userId, "userName", "zhang2"), b.request);
				}
			});
			sync.liveLoad(userId);
			assertNull(localProperty(userId));

			assertTrue(b.call(new Callable<Boolean>() {
				public Boolean call() {
					return UserInfoAPI.modifyPassword(map("userID", userId, "password", "pw2"), b.request);
				}
			}));
			// A fresh browser logs in with the changed password.
			assertEquals("", logon(new WebTestSupport(), "zhang2", "pw2"));

			// delete by checkbox; then the sync drops the local properties of a user UM no longer has
			final List<Map> checked = new ArrayList<Map>();
			// The checkbox row carries userid; the delete removes the user from UM, the employee
			// from the org, and the SPRT_USERINFO row.
			checked.add(map("userid", userId));
			assertEquals("删除用户成功", b.call(new Callable<Object>() {
				public Object call() throws Exception {
					return api.callCheckBoxPlugin(checked, map(), b.request);
				}
			}));
			assertFalse(UMFactory.getUMClient().hasUser(userId));
			assertNull(OrgFactory.getOrgFinder().getEmployeeByUserId(userId));
			assertNull(new MetaDBTemplate().get("SPRT_USERINFO", "userid", userId));
			// For a deleted user liveLoad still returns a helper, with a null user name, and
			// clears the local properties.
			assertNull(sync.liveLoad(userId).getUserName());
			assertNull(localProperty(userId));
		} finally {
			// Stops the sync loader even when an assertion fails.
			sync.shutdown();
		}
	}

	@Test
	public void propertyConfig() {
		assertEquals("属性配置成功", UserInfoAPI.savePropertyConfig(
				map("propertyKey", "部门,级别", "propertyType", "string,enum", "propertyValue", "部门$string,级别$enum$高$低"), null));
		List<PropertyConfigHelper> all = api.getAllProperty();
		assertEquals("部门", all.get(0).getPropertyName());
		assertEquals("enum", all.get(1).getPropertyType());
		assertEquals("低", all.get(1).getPropertyValue()[1]);

		// Refusals come back as messages: a name already saved, a name given twice in one request,
		// an enum without choices, and an empty name.
		assertEquals("属性部门已存在", UserInfoAPI.savePropertyConfig(
				map("propertyKey", "部门", "propertyType", "string", "propertyValue", "部门$string"), null));
		assertEquals("岗位属性名不唯一", UserInfoAPI.savePropertyConfig(
				map("propertyKey", "岗位,岗位", "propertyType", "string,string", "propertyValue", "a$string,b$string"), null));
		assertEquals("岗位的枚举值为空", UserInfoAPI.savePropertyConfig(
				map("propertyKey", "岗位", "propertyType", "enum", "propertyValue", "岗位$enum"), null));
		assertEquals("属性名不能为空", UserInfoAPI.savePropertyConfig(
				map("propertyKey", "", "propertyType", "string", "propertyValue", "x"), null));

		// updateConfig maps an old name to a new one; a rename onto an existing name is refused.
		assertEquals("属性级别已经存在", UserInfoAPI.updateConfig(map("部门", "级别"), null));
		assertEquals("修改属性成功", UserInfoAPI.updateConfig(map("部门", "科室"), null));
		// Removed by its new name; removing 级别 afterwards leaves no definitions from this test.
		api.removeProperty(map("name", "科室"), null);
		all = api.getAllProperty();
		assertEquals(1, all.size());
		assertEquals("级别", all.get(0).getPropertyName());
		api.removeProperty(map("name", "级别"), null);
	}

	private String logon(final WebTestSupport b, final String name, final String password) throws Exception {
		// Returns logonCheck's message, empty on success, from within b's request.
		return b.call(new Callable<String>() {
			public String call() {
				return api.logonCheck(name, password, 0, b.request);
			}
		});
	}

	private boolean isLogon(WebTestSupport b) throws Exception {
		return b.call(new Callable<Boolean>() {
			public Boolean call() {
				return api.isLogon();
			}
		});
	}

	private List<Map> table(final WebTestSupport b, final Map<String, String> filter) throws Exception {
		return b.call(new Callable<List<Map>>() {
			public List<Map> call() throws Exception {
				return (List<Map>) api.getResult(filter, b.request);
			}
		});
	}

	private Map singleRow(WebTestSupport b, Map<String, String> filter) throws Exception {
		List<Map> rows = table(b, filter);
		// Fails unless the filter matches exactly one user.
		assertEquals(1, rows.size());
		return rows.get(0);
	}

	private void assertRefused(final WebTestSupport b, final Map<String, String> user, String message) throws Exception {
		// fail throws an AssertionError, which is not a RuntimeException, so a create that returns
		// normally fails the test instead of being caught.
		try {
			b.call(new Callable<String>() {
				public String call() {
					return UserInfoAPI.createNewUser(new HashMap<String, String>(user), b.request);
				}
			});
			fail(message);
		} catch (RuntimeException e) {
			assertEquals(message, e.getMessage());
		}
	}

	private static String localProperty(String userId) {
		// The local copy's 姓名 value for the user, or null when there is no row.
		List<IUserInfoProperty> rows = new MetaDBTemplate().query("SPRT_USERPROPERTY", "userid=:u and name=:n",
				map("u", userId, "n", "姓名"));
		return rows.isEmpty() ? null : (String) rows.get(0).get("Value");
	}

	/** The Struts interceptor in front of an action that answers "invoked". */
	private String intercept(final WebTestSupport b) throws Exception {
		return b.call(new Callable<String>() {
			public String call() throws Exception {
				// Sets up the ActionContext with b's request, as Struts does for a request. The
				// fake invocation's invoke returns invoked, so that result means the interceptor
				// let the call through; any other result is the interceptor's own answer.
				ActionContext.setContext(new ActionContext(new HashMap<String, Object>()));
				ServletActionContext.setRequest(b.request);
				ActionInvocation invocation = (ActionInvocation) Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class[] { ActionInvocation.class }, new InvocationHandler() {
							public Object invoke(Object proxy, Method method, Object[] args) {
								return "invoke".equals(method.getName()) ? "invoked" : null;
							}
						});
				return new AuthorizationInterceptor().intercept(invocation);
			}
		});
	}
}
