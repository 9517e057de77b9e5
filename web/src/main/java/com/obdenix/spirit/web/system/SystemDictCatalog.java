/*
 * Backs the catalog screen: a table of all catalog rows, add and edit handlers, and a checkbox
 * action that deletes whole catalogs. A catalog is an SPRT_SYSDICT row with keyvalue "#", and its
 * entries share its keyno. addDict therefore assigns a keyno one past the highest catalog keyno,
 * and deletion removes every row that has the selected catalog's keyno. The add and edit handlers
 * catch failures inside their try blocks and report them as a message string.
 */
package com.obdenix.spirit.web.system;

import com.obdenix.base.metadb.IMetaDBContext;
import com.obdenix.base.metadb.IMetaDBTemplateExecutor;
import com.obdenix.base.metadb.MetaDBTemplate;
import com.obdenix.spirit.webcontrol.table.ICheckBoxPluginAware;
import com.obdenix.spirit.webcontrol.table.ITableAware;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.map.CaseInsensitiveMap;

public class SystemDictCatalog implements ITableAware, ICheckBoxPluginAware {

    public static String addDict(Map<String, String> paramMap,
            HttpServletRequest request) {
        String caption = paramMap.get("caption");
        String state = paramMap.get("state");
        if (state == null) {
            state = "只读";
        }
        int keyNo = 0;
        try {
            MetaDBTemplate template = new MetaDBTemplate();
            Map map = new HashMap();
            map.put("value", "#");
            List<ISystemDictionary> list = template.query("SPRT_SYSDICT",
                    "keyvalue=:value", map);
            // Takes the highest keyno among catalogs: with catalogs at 3 and 5, the new one gets
            // 6. With no catalogs, getMaxNum returns 1, so the first catalog gets 2.
            keyNo = getMaxNum(list);

            final ISystemDictionary dictionary = (ISystemDictionary) template
                    .createNewMetaObject("SPRT_SYSDICT");
            dictionary.setItem(caption);
            dictionary.setKeyno(keyNo + 1);
            // The "#" keyvalue is what marks this row as a catalog for every query in
            // SystemDictContext.
            dictionary.setKeyvalue("#");
            // As in the entry handlers, a missing state means read-only, and any value other than
            // 只读 means writable.
            if (state.equals("只读")) {
                dictionary.setCanmodify(false);
            } else {
                dictionary.setCanmodify(true);
            }
            template.callExecutor(new IMetaDBTemplateExecutor() {
                @Override
                public void doInTransaction(IMetaDBContext iMetaDBContext) {
                    dictionary.save();
                }
            });
            return "添加数据字典成功";

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "添加数据字典失败";
    }

    public static String editDict(Map<String, String> paramMap,
            HttpServletRequest request) {
        String objID = paramMap.get("objid");
        String caption = paramMap.get("caption");
        String state = paramMap.get("state");
        if (state == null) {
            state = "只读";
        }
        try {
            MetaDBTemplate template = new MetaDBTemplate();

            final ISystemDictionary dictionary = (ISystemDictionary) template
                    .load("SPRT_SYSDICT", Integer.valueOf(objID).intValue());
            // Only the caption and state change; the keyno and the "#" marker stay, so the catalog
            // keeps its entries.
            dictionary.setItem(caption);

            if (state.equals("只读")) {
                dictionary.setCanmodify(false);
            } else {
                dictionary.setCanmodify(true);
            }
            template.callExecutor(new IMetaDBTemplateExecutor() {
                @Override
                public void doInTransaction(IMetaDBContext iMetaDBContext) {
                    dictionary.save();
                }
            });
            return "修改成功";

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "修改失败";
    }

    @Override
    public Object callCheckBoxPlugin(List<Map> maps, Map params,
            HttpServletRequest request) throws Exception {
        Iterator<Map> iterator = maps.iterator();
        MetaDBTemplate template = new MetaDBTemplate();
        SystemDictContext context = SystemDictContext.getInstance();
        while (iterator.hasNext()) {
            Map<String, String> paramMap = iterator.next();
            String objID = paramMap.get("objid");
            // Loads the selected catalog row only to read its keyno, then removes every row that
            // shares it: the catalog row and all its entries.
            ISystemDictionary dictionary = (ISystemDictionary) template.load(
                    "SPRT_SYSDICT", Integer.valueOf(objID).intValue());
            context.deleteParentClass(dictionary.getKeyno());
        }
        return "删除成功";
    }

    @Override
    public Object getResult(Map<String, String> params,
            HttpServletRequest request) throws Exception {
        SystemDictContext context = SystemDictContext.getInstance();
        List<ISystemDictionary> list = context.getParentClass();
        List<Map> resultList = new ArrayList<Map>();
        if (list != null) {
            Iterator<ISystemDictionary> iterator = list.iterator();
            while (iterator.hasNext()) {
                ISystemDictionary dictionary = iterator.next();
                Map paramMap = new CaseInsensitiveMap();
                paramMap.put("caption", dictionary.getItem());
                // No keyno column is produced, so rows reach the checkbox action identified by
                // objid alone.
                paramMap.put("objid", dictionary.getId());
                if (dictionary.getCanmodify()) {
                    paramMap.put("state", "可写");
                } else {
                    paramMap.put("state", "只读");
                }
                resultList.add(paramMap);
            }
        }

        return resultList;
    }

    @Override
    public String setDefaultOrderBy(Map<String, String> params,
            HttpServletRequest request) {
        return "";
    }

    /**
     * Scans for the largest keyno, starting from 0: keynos 2, 7 and 4 yield 7, and a list whose
     * keynos are all 0 or below yields 0. A null or empty list yields 1, not 0.
     */
    protected static int getMaxNum(List<ISystemDictionary> list) {
        int keyNo = 0;
        if (list == null || list.size() == 0) {
            keyNo = 1;
        } else {
            Iterator<ISystemDictionary> iterator = list.iterator();
            while (iterator.hasNext()) {
                ISystemDictionary dictionary = iterator.next();
                if (dictionary.getKeyno() > keyNo) {
                    keyNo = dictionary.getKeyno();
                }
            }
        }
        return keyNo;
    }
}
