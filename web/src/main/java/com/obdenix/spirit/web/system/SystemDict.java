/*
 * Backs the dictionary-entry screen: a tree of every catalog, a table of the entries under one
 * catalog, a checkbox action that deletes selected entries, and static add and edit handlers.
 * Entry rows in SPRT_SYSDICT share a keyno with their catalog, and the catalog row itself is
 * marked by a keyvalue of "#", so the table filters that marker out. Each tree link passes a
 * catalog's keyno to the page script function queryChildren.
 */
package com.obdenix.spirit.web.system;

import com.obdenix.base.metadb.IMetaDBContext;
import com.obdenix.base.metadb.IMetaDBTemplateExecutor;
import com.obdenix.base.metadb.MetaDBTemplate;
import com.obdenix.spirit.webcontrol.table.ICheckBoxPluginAware;
import com.obdenix.spirit.webcontrol.table.ITableAware;
import com.obdenix.spirit.webcontrol.tree.ITreeAware;
import com.obdenix.spirit.webcontrol.tree.TreeNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class SystemDict implements ITreeAware, ITableAware,
        ICheckBoxPluginAware {

    public Object getResult(Map<String, String> params,
            HttpServletRequest request) throws Exception {
        // A blank or missing keyNo returns an empty list rather than every entry; a non-numeric
        // one throws NumberFormatException from Integer.valueOf out of this method.
        String keyNo = params.get("keyNo");
        List<Map> resultList = new ArrayList<Map>();
        SystemDictContext context = SystemDictContext.getInstance();
        if (StringUtils.isNotBlank(keyNo)) {
            List<ISystemDictionary> list = context.getChildClass(Integer.valueOf(keyNo));
            if (list != null) {
                Iterator<ISystemDictionary> iterator = list.iterator();
                while (iterator.hasNext()) {
                    ISystemDictionary dictionary = iterator.next();
                    // getChildClass returns the catalog row too, since it shares the keyno, so
                    // rows whose keyvalue is "#" are skipped.
                    if (!dictionary.getKeyvalue().equals("#")) {
                        // A case-insensitive map makes later lookups of these keys ignore case;
                        // for example, KEYVALUE finds the keyValue entry.
                        Map map = new CaseInsensitiveMap();
                        map.put("objid", dictionary.getId());
                        map.put("caption", dictionary.getItem());
                        map.put("keyValue", dictionary.getKeyvalue());
                        // The state column shows 可写 (writable) or 只读 (read-only), which are the
                        // same strings that addItem and editItem parse back.
                        if (dictionary.getCanmodify()) {
                            map.put("state", "可写");
                        } else {
                            map.put("state", "只读");
                        }
                        resultList.add(map);
                    }
                }
            }
        }
        return resultList;
    }

    public String setDefaultOrderBy(Map<String, String> params,
            HttpServletRequest request) {
        return "";
    }

    public void genTree(TreeNode treeNode, Map<String, String> params,
            HttpServletRequest request) throws Exception {
        SystemDictContext context = SystemDictContext.getInstance();
        List<ISystemDictionary> list = context.getParentClass();
        if (list != null) {
            int i = 0;
            Iterator<ISystemDictionary> iterator = list.iterator();
            while (iterator.hasNext()) {
                ISystemDictionary dictionary = iterator.next();
                // Node ids run id0, id1 and so on in query order and are unique only within one
                // call. The caption is HTML-escaped before it goes into the link, while the keyno
                // is an integer and goes in as is.
                TreeNode level = new TreeNode("id" + i, "<a href='javascript:queryChildren(" + dictionary.getKeyno() + ")'>" + StringEscapeUtils.escapeHtml(dictionary.getItem()) + "(" + dictionary.getKeyno() + ")</a>");
                level.setGenChildren(false);
                treeNode.addChildren(level);
                i++;
            }
        }
    }

    public void genChildren(TreeNode treeNode, Map<String, String> params,
            HttpServletRequest request) throws Exception {
    }

    @Override
    public Object callCheckBoxPlugin(List<Map> maps, Map params,
            HttpServletRequest request) throws Exception {
        Iterator<Map> iterator = maps.iterator();
        SystemDictContext context = SystemDictContext.getInstance();
        while (iterator.hasNext()) {
            Map<String, String> paramMap = iterator.next();
            String objID = paramMap.get("objid");
            // Deletes each selected entry by its row id, one call per row; an exception on one row
            // ends the loop, and the rows after it are not processed.
            context.deleteChildClass(Integer.valueOf(objID));
        }
        return "删除成功";
    }

    public static String addItem(Map<String, String> paramMap,
            HttpServletRequest request) {
        String keyNo = paramMap.get("keyNo");
        String keyValue = paramMap.get("keyValue");
        String caption = paramMap.get("caption");
        String state = paramMap.get("state");
        // A missing state counts as read-only, and any value other than 只读 saves the entry as
        // writable. This differs from SystemDictContext.addItem, which treats only 可写 as writable.
        if (state == null) {
            state = "只读";
        }
        try {
            MetaDBTemplate template = new MetaDBTemplate();
            final ISystemDictionary dictionary = (ISystemDictionary) template
                    .createNewMetaObject("SPRT_SYSDICT");
            dictionary.setItem(caption);
            // keyNo ties the new entry to its catalog; if it is missing or not numeric, the
            // exception is caught below and the failure message is returned.
            dictionary.setKeyno(Integer.valueOf(keyNo));
            dictionary.setKeyvalue(keyValue);
            if (state.equals("只读")) {
                dictionary.setCanmodify(false);
            } else {
                dictionary.setCanmodify(true);
            }
            // save runs through the template's executor callback, and a failure there reaches the
            // catch block and yields the failure message.
            template.callExecutor(new IMetaDBTemplateExecutor() {

                @Override
                public void doInTransaction(IMetaDBContext iMetaDBContext) {
                    dictionary.save();
                }
            });
            return "添加词汇名称成功";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "添加词汇名称失败";
    }

    public static String editItem(Map<String, String> paramMap,
            HttpServletRequest request) {
        String objid = paramMap.get("objid");
        String keyValue = paramMap.get("keyValue");
        String caption = paramMap.get("caption");
        String state = paramMap.get("state");
        if (state == null) {
            state = "只读";
        }
        try {
            MetaDBTemplate template = new MetaDBTemplate();
            // Loads the row by objid and leaves its keyno as loaded, so an edit never moves an
            // entry to another catalog.
            final ISystemDictionary dictionary = (ISystemDictionary) template
                    .load("SPRT_SYSDICT", Integer.valueOf(objid).intValue());
            dictionary.setItem(caption);
            dictionary.setKeyvalue(keyValue);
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

}
