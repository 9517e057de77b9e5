/*
 * Keeps two in-memory lookups built from the meta database: user name to user id, and user id to
 * that user's property name/value pairs. The private constructor registers one cache plugin per
 * map with the shared cache context. Each plugin rebuilds its whole map from a full query in
 * initData, and rebuilds it again on reloadAll and after every transaction commit. A finished map
 * replaces the old one in a single volatile write, so readers see either the old map or the new
 * one, never a half-filled one. The getters only read these maps and rely on initData having run
 * first.
 */
package com.obdenix.spirit.um.server.userdb;

import com.obdenix.base.metadb.IEntity;
import com.obdenix.base.metadb.IMetaDBContext;
import com.obdenix.base.metadb.MetaDBContextFactory;
import com.obdenix.base.metadb.cache.IMetaDBCacheContext;
import com.obdenix.base.metadb.cache.ObjectOperateType;
import com.obdenix.base.metadb.cache.plugin.IMetaDBCachePlugin;
import com.obdenix.base.metadb.cache.plugin.IMetaDBCachePluginEventListener;
import com.obdenix.base.metadb.cache.plugin.IMetaDBCachePluginStatus;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.CaseInsensitiveMap;

class UserCaches {

    private static final UserCaches INSTANCE = new UserCaches();

    public static UserCaches getInstance() {
        return INSTANCE;
    }

    /**
     * Both fields stay null until the matching plugin's initData runs. After that they are swapped
     * for new maps and never changed in place.
     */
    private volatile Map<String, String> userNameMap;
    private volatile Map<String, Map<String, String>> userPropertiesMap;

    private UserCaches() {
        IMetaDBCacheContext cacheContext = MetaDBContextFactory.getInstance().getCacheContext();
        cacheContext.registCachePlugin(new UserNameMetaDBPlugin());
        cacheContext.registCachePlugin(new UserPropertiesMetaDBPlugin());
    }

    /**
     * Lookup ignores case because the map is a CaseInsensitiveMap, so "Alice" and "alice" give the
     * same id. An unknown name gives null.
     */
    public String getUserByName(String userName) {
        return userNameMap.get(userName);
    }

    /**
     * Returns a copy of the key set so callers cannot alter the cached map through it. A user with
     * no properties gets an empty set.
     */
    public Set<String> getUserPropertyNames(String userId) {
        Map<String, String> userProperties = userPropertiesMap.get(userId);
        if (userProperties != null) {
            return new HashSet<String>(userProperties.keySet());
        }
        return Collections.emptySet();
    }

    /**
     * Copies only the names the user actually has, so missing names are left out rather than
     * mapped to null. For example, asking for {a, x} when the user has a=1 and b=2 gives {a=1}.
     * Property names match case-sensitively, unlike user names.
     */
    public Map<String, String> getUserProperties(String userId, Set<String> propertyNames) {
        if (propertyNames.isEmpty()) {
            return Collections.<String, String>emptyMap();
        }

        Map<String, String> userProperties = userPropertiesMap.get(userId);
        if (userProperties != null) {
            Map<String, String> selectedUserProperties = new HashMap<String, String>();
            for (String propertyName : propertyNames) {
                if (userProperties.containsKey(propertyName)) {
                    selectedUserProperties.put(propertyName, userProperties.get(propertyName));
                }
            }
            return selectedUserProperties;
        }
        return Collections.<String, String>emptyMap();
    }

    private class UserNameMetaDBPlugin implements IMetaDBCachePlugin, IMetaDBCachePluginEventListener {
        public void initData() {
            IMetaDBContext context = MetaDBContextFactory.getInstance().createContext();
            try {
                // The always-true condition with no parameters loads every UserInfo row.
                List<UserInfo>  userList = context.query(UserInfo.class, "1 = 1", Collections.<String, Object>emptyMap());
                // If two users have names that differ only in case, the one read later overwrites
                // the earlier one's id.
                Map<String, String> map = new CaseInsensitiveMap();
                for (UserInfo user : userList) {
                    map.put(user.getUserName(), user.getUserId());
                }
                userNameMap = map;
            } finally {
                context.close();
            }
        }

        public void saveCacheStatus() {
        }

        public void reloadAll() {
            initData();
        }

        public void setCacheContext(IMetaDBCacheContext iMetaDBCacheContext) {
        }

        public String[] getCachedEntityNames() {
            return new String[] { UserInfo.ENTITY_NAME };
        }

        public IMetaDBCachePluginEventListener getEventListener() {
            return this;
        }

        public IMetaDBCachePluginStatus getStatus() {
            return null;
        }

        /**
         * Any commit passed to this listener triggers a full reload, whatever entities, indexes or
         * operation types are passed in.
         */
        public void afterTransactionCommit(IEntity[] entities, int[] indexes, ObjectOperateType[] objectOperateTypes) {
            initData();
        }
    }

    private class UserPropertiesMetaDBPlugin implements IMetaDBCachePlugin, IMetaDBCachePluginEventListener {
        public void initData() {
            IMetaDBContext context = MetaDBContextFactory.getInstance().createContext();
            try {
                List<UserProperty>  userPropertyList = context.query(UserProperty.class, "1 = 1", Collections.<String, Object>emptyMap());
                Map<String, Map<String, String>> newUserPropertiesMap = new HashMap<String, Map<String, String>>();
                for (UserProperty userProperty : userPropertyList) {
                    String userId = userProperty.getUserId();
                    Map<String, String> userProperties;
                    // Groups rows by user id, creating the inner map on the first row seen for a
                    // user. If one user has the same property name twice, the last value read
                    // wins.
                    if (!newUserPropertiesMap.containsKey(userId)) {
                        userProperties = new HashMap<String, String>();
                        newUserPropertiesMap.put(userId, userProperties);
                    } else {
                        userProperties = newUserPropertiesMap.get(userId);
                    }
                    userProperties.put(userProperty.getName(), userProperty.getValue());
                }
                userPropertiesMap = newUserPropertiesMap;
            } finally {
                context.close();
            }
        }

        public void saveCacheStatus() {

        }

        public void reloadAll() {
            initData();
        }

        public void setCacheContext(IMetaDBCacheContext iMetaDBCacheContext) {
        }

        public String[] getCachedEntityNames() {
            return new String[] { UserProperty.ENTITY_NAME };
        }

        public IMetaDBCachePluginEventListener getEventListener() {
            return this;
        }

        public IMetaDBCachePluginStatus getStatus() {
            return null;
        }

        /**
         * As with user names, every commit passed here rebuilds the whole property map.
         */
        public void afterTransactionCommit(IEntity[] entities, int[] indexes, ObjectOperateType[] objectOperateTypes) {
            initData();
        }
    }
}
