/*
 * Provides the shared read, add and delete operations on SPRT_SYSDICT rows used by the dictionary
 * screens and tags. Rows form two levels keyed by keyno: one catalog row whose keyvalue is "#",
 * and entry rows with the same keyno and real keyvalues. Methods that touch the database build
 * their own MetaDBTemplate, and writes go through callExecutor. Failures inside their try blocks
 * are logged at debug level and rethrown as RuntimeException, so callers see only unchecked
 * exceptions. The single instance holds no fields of its own.
 */
package com.obdenix.spirit.web.system;

import com.obdenix.base.metadb.IMetaDBContext;
import com.obdenix.base.metadb.IMetaDBTemplateExecutor;
import com.obdenix.base.metadb.MetaDBTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SystemDictContext {
    private static SystemDictContext instance;

    private static final Logger LOGGER = Logger
            .getLogger(SystemDictContext.class);

    private SystemDictContext() {
    }

    /**
     * Creates the instance lazily on the first call; it has no fields, so any instance behaves the
     * same.
     */
    public static SystemDictContext getInstance() {
        if (instance == null) {
            instance = new SystemDictContext();
        }
        return instance;
    }

    /**
     * 该方法返回的数据字典列表不包括数据字典分类节点的数据
     */
    public List<ISystemDictionary> getDictInfoByName(String dictName) {
        MetaDBTemplate template = new MetaDBTemplate();
        Map paramMap = new HashMap();
        paramMap.put("dictName", dictName);
        List<ISystemDictionary> list = new ArrayList<ISystemDictionary>();
        try {
            // Matches on the item text, so entries of different catalogs that share a caption are
            // all returned together.
            list = template.query("SPRT_SYSDICT",
                    "item=:dictName and keyvalue<>'#'", paramMap);
            return list;
        } catch (Exception e) {
            LOGGER.debug("获取数据字典失败", e);
            throw new RuntimeException("获取数据字典失败", e);
        }
    }

    /**
     * 该方法返回的数据字典列表不包括数据字典分类节点的数据
     */
    public List<ISystemDictionary> getDictInfoByNo(int no) {
        MetaDBTemplate template = new MetaDBTemplate();
        Map paramMap = new HashMap();
        paramMap.put("no", no);
        List<ISystemDictionary> list = new ArrayList<ISystemDictionary>();
        try {
            list = template.query("SPRT_SYSDICT",
                    "keyno=:no and keyvalue<>'#'", paramMap);
            return list;
        } catch (Exception e) {
            LOGGER.debug("获取数据字典失败", e);
            throw new RuntimeException("获取数据字典失败", e);
        }
    }

    public List<ISystemDictionary> getParentClass() {
        MetaDBTemplate template = new MetaDBTemplate();
        List<ISystemDictionary> list = new ArrayList<ISystemDictionary>();
        Map paramMap = new HashMap();
        paramMap.put("value", "#");
        try {
            // Returns catalog rows only, in whatever order the template's query yields.
            list = template.query("SPRT_SYSDICT", "keyvalue=:value", paramMap);
            return list;
        } catch (Exception e) {
            LOGGER.debug("获取数据字典失败", e);
            throw new RuntimeException("获取数据字典失败", e);
        }
    }

    public ISystemDictionary getDict(int keyNo, String keyValue) {
        MetaDBTemplate template = new MetaDBTemplate();
        List<ISystemDictionary> list = new ArrayList<ISystemDictionary>();
        Map paramMap = new HashMap();
        paramMap.put("keyno", keyNo);
        paramMap.put("keyValue", keyValue);
        try {
            list = template.query("SPRT_SYSDICT",
                    "keyno=:keyno and keyValue=:keyValue", paramMap);
            // When several rows match, only the first is returned. When none do, a new empty
            // SystemDictionaryImpl is returned instead of null, so callers have to inspect its
            // fields rather than test for null.
            if (!list.isEmpty()) {
                return list.get(0);
            }
        } catch (Exception e) {
            LOGGER.debug("获取数据字典失败", e);
            throw new RuntimeException("获取数据字典失败", e);
        }
        return new SystemDictionaryImpl();
    }

    public List<ISystemDictionary> getChildClass(int keyNo) {
        MetaDBTemplate template = new MetaDBTemplate();
        List<ISystemDictionary> list = new ArrayList<ISystemDictionary>();
        Map paramMap = new HashMap();
        paramMap.put("number", keyNo);
        try {
            // Unlike getDictInfoByNo, this includes the catalog row itself, which shares the
            // keyno.
            list = template.query("SPRT_SYSDICT", "keyno=:number", paramMap);
            return list;
        } catch (Exception e) {
            LOGGER.debug("获取数据字典失败", e);
            throw new RuntimeException("获取数据字典失败", e);
        }

    }

    public List<ISystemDictionary> getChildClassByNo(int keyNo) {
        List<ISystemDictionary> resultList = new ArrayList<ISystemDictionary>();
        List<ISystemDictionary> list = this.getChildClass(keyNo);
        if (list != null) {
            Iterator<ISystemDictionary> iterator = list.iterator();
            while (iterator.hasNext()) {
                ISystemDictionary dictionary = iterator.next();
                // Drops the catalog row, giving the same rows as getDictInfoByNo but filtered in
                // memory instead of in the query.
                if (!dictionary.getKeyvalue().equals("#")) {
                    resultList.add(dictionary);
                }
            }
        }
        return resultList;
    }

    /**
     * The caller chooses keyNo here, whereas SystemDictCatalog.addDict derives one from the
     * existing catalogs.
     */
    public void addParentClass(String caption, int keyNo, String canModify) {
        this.addItem(caption, "#", keyNo, canModify);
    }

    public void addChildClass(String caption, String keyValue, int keyNo,
            String canModify) {
        this.addItem(caption, keyValue, keyNo, canModify);
    }

    public void deleteParentClass(int keyNo) {
        MetaDBTemplate template = new MetaDBTemplate();
        // Because getChildClass includes the catalog row, this removes the catalog and all its
        // entries. Each row is deleted in its own executor call, and a failure stops the loop at
        // that row.
        List<ISystemDictionary> list = getChildClass(keyNo);
        try {
            Iterator<ISystemDictionary> iterator = list.iterator();
            while (iterator.hasNext()) {
                final ISystemDictionary systemDictionary = iterator.next();
                template.callExecutor(new IMetaDBTemplateExecutor() {

                    @Override
                    public void doInTransaction(
                            IMetaDBContext iMetaDBContext) {
                        systemDictionary.delete();
                    }
                });
            }
        } catch (Exception e) {
            LOGGER.debug("删除数据字典失败", e);
            throw new RuntimeException("删除数据字典失败", e);
        }
    }

    public void deleteChildClass(int itemID) {
        MetaDBTemplate template = new MetaDBTemplate();
        // The load runs before the try block, so a failure to load is neither logged nor wrapped
        // here.
        final ISystemDictionary systemDictionary = (ISystemDictionary) template
                .load("SPRT_SYSDICT", itemID);
        try {
            template.callExecutor(new IMetaDBTemplateExecutor() {

                @Override
                public void doInTransaction(IMetaDBContext iMetaDBContext) {
                    systemDictionary.delete();
                }
            });
        } catch (Exception e) {
            LOGGER.debug("删除数据字典失败", e);
            throw new RuntimeException("删除数据字典失败", e);
        }
    }

    public boolean isRootEmpty() {
        List<ISystemDictionary> list = this.getParentClass();
        // True when no catalog row exists, whether the query gives null or an empty list.
        boolean empty = false;
        if (list == null || list.size() == 0) {
            empty = true;
        }
        return empty;
    }

    protected void addItem(String caption, String keyValue, int keyNo,
            String canModify) {
        MetaDBTemplate template = new MetaDBTemplate();
        final ISystemDictionary systemDictionary = (ISystemDictionary) template
                .createNewMetaObject("SPRT_SYSDICT");
        systemDictionary.setItem(caption);
        systemDictionary.setKeyno(keyNo);
        systemDictionary.setKeyvalue(keyValue);
        // Only the exact string 可写 makes the row writable; anything else, including 只读, is
        // read-only. A null canModify throws NullPointerException before anything is saved.
        if (canModify.equals("可写")) {
            systemDictionary.setCanmodify(true);

        } else {
            systemDictionary.setCanmodify(false);
        }
        try {
            template.callExecutor(new IMetaDBTemplateExecutor() {

                @Override
                public void doInTransaction(IMetaDBContext iMetaDBContext) {
                    systemDictionary.save();
                }
            });
        } catch (Exception e) {
            LOGGER.debug("添加数据字典失败", e);
            throw new RuntimeException("添加数据字典失败", e);
        }
    }

}
