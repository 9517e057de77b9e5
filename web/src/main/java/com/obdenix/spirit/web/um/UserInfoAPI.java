/*
 * Serves user management for the web layer, built on the UM client, the org updater and local
 * metadata tables reached through MetaDBTemplate. Users are listed as filtered table rows, and
 * deletions come back through the check-box plugin hook. Login copies the UM user into
 * SPRT_USERINFO and SPRT_USERCONFIG and stores both in the session container, while create, update
 * and delete work across UM, org and local tables in turn. User property definitions in
 * SPRT_PROPERTYCONFIG are checked by the checkBefore methods, which return "success" before the
 * matching save runs. A static flag makes sure the periodic cache sync is started at most once per
 * JVM.
 */
package com.obdenix.spirit.web.um;

import com.obdenix.base.metadb.IMetaDBContext;
import com.obdenix.base.metadb.IMetaDBTemplateExecutor;
import com.obdenix.base.metadb.MetaDBTemplate;
import com.obdenix.spirit.logger.LoggerFactory;
import com.obdenix.spirit.org.client.OrgFactory;
import com.obdenix.spirit.org.core.IEmployee;
import com.obdenix.spirit.org.core.IOrgFinder;
import com.obdenix.spirit.org.core.IOrgUpdater;
import com.obdenix.spirit.um.AuthenticationFailedException;
import com.obdenix.spirit.um.InsufficientPrivilegesException;
import com.obdenix.spirit.um.LockedUserException;
import com.obdenix.spirit.um.NoSuchUserException;
import com.obdenix.spirit.um.UMException;
import com.obdenix.spirit.um.UserNameConflictException;
import com.obdenix.spirit.um.client.UMClient;
import com.obdenix.spirit.um.client.UMFactory;
import com.obdenix.spirit.um.client.UserSession;
import com.obdenix.spirit.web.system.ISessionContainer;
import com.obdenix.spirit.web.system.ISystemConfig;
import com.obdenix.spirit.web.system.SessionContainer;
import com.obdenix.spirit.web.system.SystemConfigContext;
import com.obdenix.spirit.web.um.cache.PrecachedLoader;
import com.obdenix.spirit.web.um.cache.UMCacheHelper;
import com.obdenix.spirit.web.um.cache.UMCacheManager;
import com.obdenix.spirit.web.um.cache.UMLoader;
import com.obdenix.spirit.web.userconfig.IUserConfig;
import com.obdenix.spirit.web.userconfig.UserConfigImpl;
import com.obdenix.spirit.webcontrol.table.ICheckBoxPluginAware;
import com.obdenix.spirit.webcontrol.table.ITableAware;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;

/**
 * Acts as both the table data source (getResult, setDefaultOrderBy) and the check-box action
 * handler (callCheckBoxPlugin) for the user list, plus a set of instance and static helpers called
 * from web pages.
 */
public class UserInfoAPI implements ITableAware, ICheckBoxPluginAware
{
    static final Log LOGGER = LoggerFactory.getLogger(UserInfoAPI.class);
    /**
     * Set to true under the class lock in syncInLocal once syncUpdate has run, so later logins do
     * not start a second periodic sync.
     */
    private static boolean syncStarted = false;
    @Override
    public Object getResult(Map<String, String> map, HttpServletRequest httpServletRequest) throws Exception
    {
        UMClient umClient = UMFactory.getUMClient();
        // Every user known to UM is fetched and filtered in memory, so the cost grows with the
        // total user count, whatever the filters are.
        Set<String> usersID = umClient.getAllUsers();
        List<Map> userInfoList = new ArrayList<Map>();

        String userIdFilter = map.get("userID");
        String logonNameFilter = map.get("logonName");
        String nameFilter = map.get("name");

        if (usersID != null)
        {
            Iterator<String> iterator = usersID.iterator();
            while (iterator.hasNext())
            {
                String userID = iterator.next();
                try
                {
                    String userName = umClient.getUserName(userID);
                    // CaseInsensitiveMap lets callers read "userid" or "userID" alike;
                    // callCheckBoxPlugin depends on this when it reads the rows back.
                    Map<String, String> propertyMap = new CaseInsensitiveMap();
                    Map<String, String> userInfoMap = new CaseInsensitiveMap();
                    propertyMap = umClient.getUserProperties(userID);

                    // The display name comes from the UM user property with this key; a user
                    // without it has name null.
                    String name = propertyMap.get("姓名");
                    // The three filters combine with AND: the user ID must match exactly, while
                    // the logon name and display name need only contain the filter text. A blank
                    // filter is ignored.
                    if (StringUtils.isNotBlank(userIdFilter) && !userIdFilter.equals(userID))
                    {
                        continue;
                    }
                    if (StringUtils.isNotBlank(logonNameFilter) && !userName.contains(logonNameFilter))
                    {
                        continue;
                    }
                    // When a name filter is set, users with no name property are dropped instead
                    // of failing on null.
                    if (StringUtils.isNotBlank(nameFilter) && (name == null || !name.contains(nameFilter)))
                    {
                        continue;
                    }
                    userInfoMap.put("userID", userID);
                    userInfoMap.put("objid", userID);
                    userInfoMap.put("userName", userName);
                    // The UM property map itself becomes the row, with userID, objid and userName
                    // added on top, so these three keys overwrite any UM properties of the same
                    // name.
                    propertyMap.putAll(userInfoMap);
                    userInfoList.add(propertyMap);
                }
                catch (Exception e)
                {
                    // One failing user aborts the whole listing; no partial list is returned.
                    LOGGER.error("获得用户失败", e);
                    throw new RuntimeException("获得用户失败", e);
                }
            }
        }
        return userInfoList;
    }

    public List<PropertyConfigHelper> getAllProperty()
    {
        MetaDBTemplate template = new MetaDBTemplate();
        // Rows are ordered by objid so the property editor shows definitions in creation order;
        // the empty map means no query parameters.
        List<IPropertyConfig> propertyConfigs = template.query("SPRT_PROPERTYCONFIG","1=1 order by objid",Collections.emptyMap());
        List<PropertyConfigHelper> helperList = new ArrayList<PropertyConfigHelper>();
        if (propertyConfigs != null)
        {
            Iterator<IPropertyConfig> iterator = propertyConfigs.iterator();
            while (iterator.hasNext())
            {
                PropertyConfigHelper helper = new PropertyConfigHelper();
                IPropertyConfig propertyConfig = iterator.next();
                helper.setPropertyName(propertyConfig.getPropertyname());
                helper.setPropertyType(propertyConfig.getPropertytype());
                helper.setPropertyID(propertyConfig.getId());
                // Only "enum" properties carry allowed values, stored as one comma-joined string.
                // For example, "red,green" becomes {"red","green"}; other types leave
                // propertyValue unset.
                if (propertyConfig.getPropertytype().equals("enum"))
                {
                    helper.setPropertyValue(propertyConfig.getPropertyvalue().split(","));
                }
                helperList.add(helper);
            }
        }
        return helperList;
    }

    public static List<String> getAllPropertyName()
    {
        MetaDBTemplate template = new MetaDBTemplate();
        // Unordered, unlike getAllProperty, since callers only test membership.
        List<IPropertyConfig> propertyConfigs = template.query("SPRT_PROPERTYCONFIG","1=1",Collections.emptyMap());
        List<String> propertyNameList = new ArrayList<String>();
        if (propertyConfigs != null)
        {
            Iterator<IPropertyConfig> iterator = propertyConfigs.iterator();
            while (iterator.hasNext())
            {
                IPropertyConfig config = iterator.next();
                propertyNameList.add(config.getPropertyname());
            }
        }
        return propertyNameList;
    }

    public void saveToHttpSession(String userName, HttpServletRequest request)
    {
        ISessionContainer sc = SessionContainer.getInstance(request);
        // The local record is keyed by username here, while the user ID comes from UM by the same
        // name.
        IUserInfo userInfo = (IUserInfo) new MetaDBTemplate()
                .get("SPRT_USERINFO", "username", userName);
        UMClient umClient = UMFactory.getUMClient();
        String userID = umClient.getUserByName(userName);
        // First login of a user with no local record: a new record is built with lock flag false
        // and the UM user ID.
        if (userInfo == null)
        {
            userInfo = new UserInfoImpl();
            userInfo.setLockflag(false);
            userInfo.setUserid(userID);
            userInfo.setUsername(userName);
        }
        // A final copy is needed because the anonymous executor captures it; save runs for both
        // new and existing records, so an existing row is written back as well.
        final IUserInfo finalUserInfo = userInfo;
        new MetaDBTemplate().callExecutor(new IMetaDBTemplateExecutor()
        {
            @Override
            public void doInTransaction(IMetaDBContext iMetaDBContext)
            {
                finalUserInfo.save();
            }
        });
        // The session gets the user info only after the save call returns, so a failed save leaves
        // the session without it.
        sc.setUserInfo(finalUserInfo);
        // Config is looked up by the user ID of the saved record, not by name.
        IUserConfig userConfig = (IUserConfig) new MetaDBTemplate()
                .get("SPRT_USERCONFIG", "UserId", userInfo.getUserid());
        if (userConfig == null)
        {
            final IUserConfig newUserConfig = new UserConfigImpl();
            newUserConfig.setUserId(userInfo.getUserid());
            new MetaDBTemplate().callExecutor(new IMetaDBTemplateExecutor()
            {
                @Override
                public void doInTransaction(IMetaDBContext iMetaDBContext)
                {
                    newUserConfig.save();
                    // For a new config the session is updated inside the transaction callback,
                    // right after save; an existing config is stored directly.
                    sc.setUserConfig(newUserConfig);
                }
            });

        }
        else
        {
            sc.setUserConfig(userConfig);
        }
    }

    public void loadUmSessionToSession(HttpServletRequest request) throws Exception
    {
        UMClient umClient = UMFactory.getUMClient();
        // Expects an open UM session and an existing local record for its user; the username found
        // there is then used to refill the HTTP session as at login.
        String userId = umClient.getSession().getUserId();
        IUserInfo userInfo = (IUserInfo) new MetaDBTemplate()
                .get("SPRT_USERINFO", "userId", userId);
        saveToHttpSession(userInfo.getUsername(), request);
    }

    public boolean canAutoLogin(HttpServletRequest request)
    {
        UMClient umClient = UMFactory.getUMClient();
        // Auto-login is allowed whenever the UM client already holds a session; the request is not
        // inspected.
        UserSession us = umClient.getSession();
        if (us != null)
        {
            return true;
        }
        return false;
    }

    public String logonCheck(String userName, String password, int freeLoginHour, HttpServletRequest request)
    {
        UMClient umClient = UMFactory.getUMClient();

        try
        {
            // freeLoginHour is passed straight to UM; the local session data is filled only when
            // openSession succeeds.
            umClient.openSession(userName, password, freeLoginHour);
            saveToHttpSession(userName, request);
            // An empty string signals success; any other return value is a message to show to the
            // user.
            return "";
        }
        catch (NoSuchUserException e)
        {
            // The specific UM exceptions are caught before UMException so each gets its own
            // message; any other UMException gives the generic failure text.
            return "当前用户不存在";
        }
        catch (LockedUserException e)
        {
            return "当前用户被锁定";
        }
        catch (AuthenticationFailedException e)
        {
            return "用户名或密码输入错误";
        }
        catch (UMException e)
        {
            return "登录失败";
        }
    }

    /**
     * 根据用户ID删除指定用户
     *
     * @param userID 用户ID
     */
    public void deleteUser(String userID) throws Exception
    {

        // Deletion runs in three stages: the org employee, then the UM user, then the local info
        // and config rows. A failure in one stage stops the later ones.
        IOrgFinder finder = OrgFactory.getOrgFinder();
        IOrgUpdater update = OrgFactory.getOrgUpdater();
        try
        {
            IEmployee employee = finder.getEmployeeByUserId(userID);
            if (employee != null)
            {
                update.deleteObject(employee, true);
            }
            // flush is called even when no employee exists for the ID.
            update.flush();
        }
        catch (Exception e)
        {
            LOGGER.error("删除用户失败", e);
            throw new RuntimeException("删除用户失败", e);
        }
        UMClient umClient = UMFactory.getUMClient();
        try
        {
            UserSession userSession = umClient.getSession();
            // The current UM session performs the delete, so the logged-in user needs the rights
            // for it.
            userSession.deleteUser(userID);
            // Both local rows are fetched before the transaction; either may be missing, and only
            // the rows found are deleted, in one transaction.
            final IUserInfo userInfo = (IUserInfo) new MetaDBTemplate().get("SPRT_USERINFO", "userid", userID);
            final IUserConfig config = (IUserConfig) new MetaDBTemplate().get("SPRT_USERCONFIG", "UserId", userID);
            new MetaDBTemplate().callExecutor(new IMetaDBTemplateExecutor()
            {
				@Override
				public void doInTransaction(IMetaDBContext iMetaDBContext) {
                    if (userInfo != null)
                    {
                        userInfo.delete();
                    }
                    if (config != null)
                    {
                        config.delete();
                    }

				}
            });

        }
        catch (Exception e)
        {
            LOGGER.error("删除用户失败", e);
            throw new RuntimeException("删除用户失败", e);
        }
    }

    public boolean isLogon()
    {
        return UMFactory.getUMClient().getSession() != null;
    }

    public void logOut(HttpSession session)
    {
        // Every HTTP session attribute is removed, not only the user info and config, and the UM
        // session is then invalidated if one is open.
        Enumeration en = session.getAttributeNames();
        while (en.hasMoreElements())
        {
            session.removeAttribute((String) en.nextElement());
        }
        UserSession umSession = UMFactory.getUMClient().getSession();
        if (umSession != null)
        {
            umSession.invalidate();
        }
    }

    public static boolean isPropertyExist(String propertyName)
    {
        // Each call reloads all definitions from the database and compares names exactly and with
        // case, so a batch check costs one query per name.
        List<String> propertyNameList = UserInfoAPI.getAllPropertyName();
        Iterator<String> iterator = propertyNameList.iterator();
        boolean isPropertyExist = false;
        while (iterator.hasNext())
        {
            String name = iterator.next();
            if (propertyName.equals(name))
            {
                isPropertyExist = true;
                break;
            }
        }
        return isPropertyExist;
    }


    /**
     * The three arrays are parallel: entry i of each describes one property, and the first failing
     * rule returns its message, otherwise "success".
     */
    public static String checkBeforeSave(String[] propertyNames ,String[] propertyTypes,String[] propertyValues)
    {
        for (int i = 0; i < propertyNames.length; i++)
        {
            StringBuilder sb = new StringBuilder();
            String enumValue = "";
            // Each value is split on "$" and tokens from index 2 on are the enum values. For
            // example, "p$t$a$b" gives tokens p,t,a,b and enumValue "a,b".
            String[] enumValues = propertyValues[i].split("\\$");
            for (int j = 2; j < enumValues.length; j++)
            {
                sb.append(enumValues[j] + ",");
            }
            try
            {
                // With fewer than three tokens the builder is empty, substring(0, -1) throws, and
                // the catch turns it into an empty enum value.
                enumValue = sb.toString().substring(0, sb.length() - 1);
            }
            catch (Exception e)
            {
                enumValue = "";
            }
            // Checks run in order: empty name, duplicate within the batch, name already stored,
            // empty type, and enum with no values.
            if (propertyNames[i].equals(""))
            {
                return "属性名不能为空";
            }
            // Pairwise comparison across the batch: the first name that also appears at another
            // index is reported.
            for (int j = 0; j < propertyNames.length; j++)
            {
                if (i != j)
                {
                    if (propertyNames[i].equals(propertyNames[j]))
                    {
                        return propertyNames [i] + "属性名不唯一";
                    }
                }
            }
            if (UserInfoAPI.isPropertyExist(propertyNames[i]))
            {
                return "属性" + propertyNames[i] + "已存在";
            }
            if (propertyTypes[i].equals(""))
            {
                return "属性类型不能为空";
            }
            if (propertyTypes[i].equals("enum") && enumValue.equals(""))
            {
                return propertyNames[i] + "的枚举值为空";
            }
    }
        return "success";
    }


    /**
     * The three fields arrive as comma-separated lists, which are split into the parallel arrays
     * that checkBeforeSave validates.
     */
    public static String savePropertyConfig(Map<String, String> property,HttpServletRequest request)
    {
        String propertyName = property.get("propertyKey");
        String propertyType = property.get("propertyType");
        String propertyValue = property.get("propertyValue");

        String[] propertyNames = propertyName.split(",");
        String[] propertyTypes = propertyType.split(",");
        String[] propertyValues = propertyValue.split(",");

        // Nothing is saved unless every entry passes validation.
        String msg = checkBeforeSave(propertyNames,propertyTypes,propertyValues);
        if (msg.equals("success"))
        {
            MetaDBTemplate template = new MetaDBTemplate();
            for (int i = 0; i < propertyNames.length; i++)
            {
                StringBuilder sb = new StringBuilder();
                String enumValue = "";
                // Repeats the "$" parsing of checkBeforeSave so the stored value is the same
                // comma-joined enum list that was validated.
                String[] enumValues = propertyValues[i].split("\\$");
                for (int j = 2; j < enumValues.length; j++)
                {
                    sb.append(enumValues[j] + ",");
                }
                try
                {
                    enumValue = sb.toString().substring(0, sb.length() - 1);
                }
                catch (Exception e)
                {
                    enumValue = "";
                }
                final IPropertyConfig propertyConfig = (IPropertyConfig) template.createNewMetaObject("SPRT_PROPERTYCONFIG");
                propertyConfig.setPropertyname(propertyNames[i]);
                propertyConfig.setPropertytype(propertyTypes[i]);
                propertyConfig.setPropertyvalue(enumValue);

                try
                {

                    // Each definition is saved through its own callExecutor call; on an exception
                    // the method returns at once and later entries are skipped.
                    template.callExecutor(new IMetaDBTemplateExecutor()
                    {

                        @Override
                        public void doInTransaction(IMetaDBContext iMetaDBContext)
                        {
                            propertyConfig.save();
                        }
                    });
                }
                catch (Exception e)
                {
                    LOGGER.error("保存属性失败",e);
                    return "保存属性失败";
                }
            }
            return "属性配置成功";
        }
        return msg;
    }

    /**
     * Keys are current property names and values are the requested new names, walked in step, so
     * keySet and values must iterate in the same order.
     */
    public static String checkBeforeUpdateConfig(Set<String> keys, Collection<String> values)
    {
        Iterator<String> keyIterator = keys.iterator();
        Iterator<String> valueIterator = values.iterator();
        Set<String> newNames = new HashSet<String>();
        while (keyIterator.hasNext() && valueIterator.hasNext())
        {
            String key = keyIterator.next();
            String value = valueIterator.next();
            if (value.equals(""))
            {
                return "属性名不能为空";
            }
            // Duplicates are checked among the new names, even unchanged ones. For example,
            // {age:"age", dept:"age"} fails on the second "age".
            if (!newNames.add(value))
            {
                return value + "属性名不唯一";
            }
            // Only a real rename must avoid names already stored; keeping a name unchanged is
            // allowed.
            if (!key.equals(value))
            {
                if (UserInfoAPI.isPropertyExist(value))
                {
                    return "属性" + value + "已经存在";
                }
            }
        }
        return "success";
    }

    public static String updateConfig(Map<String, String> propertyMap, HttpServletRequest request)
    {
        Set<String> keys = propertyMap.keySet();
        Collection<String> values = propertyMap.values();
        String msg = checkBeforeUpdateConfig(keys,values);
        if (msg.equals("success"))
        {
            MetaDBTemplate template = new MetaDBTemplate();
            Iterator<String> keyIterator = keys.iterator();
            Iterator<String> valueIterator = values.iterator();
            while (keyIterator.hasNext() && valueIterator.hasNext())
            {
                String key = keyIterator.next();
                String value = valueIterator.next();
                // Unchanged entries are skipped; each rename loads the row by its old name and
                // saves it in its own transaction.
                if (!key.equals(value))
                {
                    final IPropertyConfig config = (IPropertyConfig) template.load("SPRT_PROPERTYCONFIG", "propertyname", key);
                    final String newName = value;
                    template.callExecutor(new IMetaDBTemplateExecutor()
                    {

                        @Override
                        public void doInTransaction(IMetaDBContext iMetaDBContext)
                        {
                            config.setPropertyname(newName);
                            config.save();
                        }
                    });
                }
            }
            return "修改属性成功";
        }
        return msg;
    }

    public static String createNewUser(Map<String, String> userInfoMap,HttpServletRequest request)
    {
        // J_username, J_password and confpassword are the form fields, and every other entry in
        // the map becomes a UM user property.
        String userName = userInfoMap.get("J_username");
        String password = userInfoMap.get("J_password");
        String confpassword = userInfoMap.get("confpassword");

        // Uniqueness is checked through UM by name before the passwords are compared.
        String userID = UMFactory.getUMClient().getUserByName(userName);
        if (userID != null)
        {
            throw new RuntimeException("用户名已存在,请重新添加用户");
        }
        if (!password.equals(confpassword))
        {
            throw new RuntimeException("密码和确认密码不一致，请重新输入");
        }
        // Removes the credential fields from the caller's map so they are not stored as user
        // properties.
        userInfoMap.remove("J_username");
        userInfoMap.remove("J_password");
        userInfoMap.remove("confpassword");

        UMClient umClient = UMFactory.getUMClient();

        try
        {
            // The UM user is created before the org employee, so a failure in the org step comes
            // after the UM user already exists.
            userID = umClient.getSession().createUser(userName, password, false, userInfoMap, Collections.EMPTY_MAP,
                    Collections.EMPTY_SET);
        }
        catch (Exception e)
        {
            LOGGER.error("创建用户失败", e);
            throw new RuntimeException("创建用户失败", e);
        }
        IOrgUpdater update = OrgFactory.getOrgUpdater();
        try
        {
            // Links the new UM user ID to an org employee under the same name; flush then writes
            // the change.
            update.addEmployee(userName, userID, "", true);
            update.flush();
        }
        catch (Exception e)
        {
            LOGGER.error("创建用户失败", e);
            throw new RuntimeException("创建用户失败", e);
        }

        return "创建用户成功";
    }

    public static Boolean modifyPassword(Map<String, String> params, HttpServletRequest request)
    {

        UserSession session = UMFactory.getUMClient().getSession();
        try
        {
            // The target user comes from params, and the change is done through the current
            // session; the result is always true, and failures surface as RuntimeException.
            session.setUserPassword(params.get("userID"), params.get("password"));
        }
        catch (Exception e)
        {
            LOGGER.error("修改密码失败", e);
            throw new RuntimeException("修改密码失败", e);
        }

        return true;
    }

    public static String updateUserInfo(Map<String, String> userInfoMap, HttpServletRequest request)
    {
        String userID = userInfoMap.get("userID");
        String userName = userInfoMap.get("userName");
        // userID and userName are taken out of the caller's map so only real properties remain for
        // the merge below.
        userInfoMap.remove("userID");
        userInfoMap.remove("userName");
        UserSession session = UMFactory.getUMClient().getSession();
        try
        {
            Map properties = UMFactory.getUMClient().getUserProperties(userID);
            // properties not submitted are cleared
            for (Object key : properties.keySet())
            {
                if (!userInfoMap.containsKey(key))
                {
                    properties.put(key, null);
                }
            }
            // The submitted values are applied after clearing. For example, stored {a:1,b:2} with
            // submitted {b:3} becomes {a:null,b:3}.
            properties.putAll(userInfoMap);

            // The username is set before the properties, so a name conflict stops the update
            // before any property change.
            session.setUserName(userID,userName);
            session.setUserProperties(userID, properties);
            return "修改用户信息成功";
        }
        catch (InsufficientPrivilegesException e)
        {
            e.printStackTrace();
            return "当前用户没有权限修改用户信息";
        }
        catch (NoSuchUserException e)
        {
            e.printStackTrace();
            return "当前用户不存在";
        }
        catch (UserNameConflictException e)
        {
            e.printStackTrace();
            return "用户名重复";
        }
        catch (UMException e)
        {
            e.printStackTrace();
            return "操作失败";
        }

    }


    public boolean isUserExist(String userName)
    {
        // Checks only the local SPRT_USERINFO table by username, not UM.
        boolean isExist = true;
        MetaDBTemplate template = new MetaDBTemplate();
        try
        {
            IUserInfo userInfo = (IUserInfo) template.get("SPRT_USERINFO", "username", userName);
            if (userInfo == null)
            {
                isExist = false;
            }
        }
        catch (Exception e)
        {
            LOGGER.error("检查用户失败", e);
            throw new RuntimeException("检查用户失败", e);
        }
        return isExist;
    }

    /**
     * Copies one UM user into the local tables: its ID, lock state and properties are read from UM
     * first, then the info row and property rows are written.
     */
    public void saveUserInfoInLocal(String userName)
    {
        UMClient client = UMFactory.getUMClient();
        MetaDBTemplate template = new MetaDBTemplate();
        try
        {
            String userID = client.getUserByName(userName);
            boolean isUserLocked = client.isUserLocked(userID);
            Map<String, String> propertyMap = client.getUserProperties(userID);
            saveUserInfo(userName, userID, isUserLocked);
            saveUserProperty(propertyMap, userID);
        }
        catch (Exception e)
        {
            LOGGER.error("保存用户到本地失败", e);
            throw new RuntimeException("保存用户到本地失败", e);
        }

    }

    public Set<String> getAllUserInLocal()
    {
        MetaDBTemplate template = new MetaDBTemplate();
        Set<String> set = new HashSet<String>();
        try
        {
            // Returns the user IDs of all local records; the set is the key set handed to the
            // periodic sync.
            List<IUserInfo> list = template.query("SPRT_USERINFO", "1=1", Collections.emptyMap());
            Iterator<IUserInfo> iterator = list.iterator();
            while (iterator.hasNext())
            {
                IUserInfo userInfo = iterator.next();
                set.add(userInfo.getUserid());
            }
        }
        catch (Exception e)
        {
            LOGGER.error("获取本地用户失败", e);
            throw new RuntimeException("获取本地用户失败", e);
        }

        return set;
    }


    /**
     * Run per login: the user is copied locally on first sight, then the periodic sync is started
     * if enabled. syscode selects the config items; a USERSYSN_ALLOW value of "1" enables sync,
     * and USERSYSN_CYCLE is the period in hours.
     */
    public void syncInLocal(String userName,String syscode)
    {
        SystemConfigContext context = SystemConfigContext.getInstance();
        ISystemConfig config = context.getConfigItem(syscode,"USERSYSN_ALLOW");
        String isSync = config.getValue();
        config = context.getConfigItem(syscode,"USERSYSN_CYCLE");
        String hour = config.getValue();

        // The existence check and the copy are not under the lock, so two first logins of the same
        // user at once could both see no record.
        if(!isUserExist(userName))
        {
            saveUserInfoInLocal(userName);
        }
        // periodic sync is started only once per JVM
        synchronized (UserInfoAPI.class)
        {
            if(isSync.equals("1") && !syncStarted)
            {
                // Long.valueOf throws NumberFormatException if the cycle value is not numeric; in
                // that case syncStarted stays false.
                syncUpdate(Long.valueOf(hour));
                syncStarted = true;
            }
        }
    }

    private void syncUpdate(Long hour)
    {
        UMCacheManager manager = new UMCacheManager();
        UMLoader loader = new UMLoader();
        Set<String> set = getAllUserInLocal();
        // The local user IDs become the preloaded key set for the loader and cache manager, with
        // hour as the cycle.
        PrecachedLoader<String, UMCacheHelper> pre = new PrecachedLoader<String, UMCacheHelper>(loader,manager,null,set,hour);
    }

    private void saveUserInfo(String userName, String userID, boolean isUserLocked)
    {
        try
        {
            MetaDBTemplate template = new MetaDBTemplate();

            // A fresh metadata object is created and saved, so calling this for an existing user
            // inserts a new row.
            final IUserInfo userInfo = (IUserInfo) template.createNewMetaObject("SPRT_USERINFO");
            userInfo.setLockflag(isUserLocked);
            userInfo.setUsername(userName);
            userInfo.setUserid(userID);

            template.callExecutor(new IMetaDBTemplateExecutor()
            {
                @Override
                public void doInTransaction(IMetaDBContext iMetaDBContext)
                {
                    userInfo.save();
                }
            });
        }
        catch (Exception e)
        {
            LOGGER.error("保存用户失败", e);
            throw new RuntimeException("保存用户失败", e);
        }
    }

    private void saveUserProperty(Map<String, String> propertyMap, String userID)
    {
        try
        {
            MetaDBTemplate template = new MetaDBTemplate();
            Set<String> propertyKey = propertyMap.keySet();
            Collection<String> propertyValue = propertyMap.values();
            // An empty property map writes no rows.
            if (propertyKey != null && propertyKey.size() > 0)
            {
                Iterator<String> key = propertyKey.iterator();
                Iterator<String> value = propertyValue.iterator();
                // Keys and values are walked in step, one row per property for this user ID, each
                // saved in its own transaction.
                while (key.hasNext() && value.hasNext())
                {
                    final IUserInfoProperty property = (IUserInfoProperty) template.createNewMetaObject("SPRT_USERPROPERTY");
                    property.setName(key.next());
                    property.setValue(value.next());
                    property.setUserid(userID);
                    template.callExecutor(new IMetaDBTemplateExecutor()
                    {
                        @Override
                        public void doInTransaction(IMetaDBContext iMetaDBContext)
                        {
                            property.save();
                        }
                    });
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.error("保存用户属性失败", e);
            throw new RuntimeException("保存用户属性失败", e);
        }
    }


    @Override
    public String setDefaultOrderBy(Map<String, String> stringStringMap, HttpServletRequest httpServletRequest)
    {
        // Returns an empty string for every request.
        return "";
    }

    @Override
    public Object callCheckBoxPlugin(List<Map> data, Map param,HttpServletRequest request) throws Exception
    {
        // Each selected row is deleted in turn; a failure throws and leaves the remaining rows
        // undeleted.
        Iterator<Map> iterator = data.iterator();
        while (iterator.hasNext())
        {
            Map<String, String> userInfo = iterator.next();
            // The "userid" lookup matches the "userID" key set in getResult because those rows are
            // CaseInsensitiveMap objects.
            String userID = userInfo.get("userid");
            deleteUser(userID);
        }
        return "删除用户成功";
    }
    
    public void removeProperty(Map param, HttpServletRequest request)
    {
    	// Loads the definition by the name in param and deletes it in one transaction.
    	final IPropertyConfig property = (IPropertyConfig) new MetaDBTemplate().load("SPRT_PROPERTYCONFIG", "Propertyname", param.get("name"));
        new MetaDBTemplate().callExecutor(new IMetaDBTemplateExecutor()
        {
            public void doInTransaction(IMetaDBContext iMetaDBContext) 
            {
            	property.delete();
            }
        }); 
    }


}
