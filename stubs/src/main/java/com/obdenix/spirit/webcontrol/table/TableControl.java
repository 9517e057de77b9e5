// Stand-in for the maker's web control library (com.obdenix.spirit.webcontrol): written from this project's callers.
package com.obdenix.spirit.webcontrol.table;

import com.obdenix.base.metadb.IMetaObject;
import com.obdenix.base.metadb.query.IMetaDBQuery;
import com.obdenix.spirit.webcontrol.utils.FormatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.lang.StringUtils;

/**
 * The part the pages call (through DWR, as "TableControl") to fill a table and to run the action
 * on its checked rows. The table class is named by the page and must implement ITableAware
 * (ICheckBoxPluginAware for the action).
 * <p>
 * getTable: params go to getResult; an IMetaDBQuery result is ordered by setDefaultOrderBy, then
 * run; a List is taken as it is. The rows are handed to tableBatch when the class has it, and
 * every row is returned as a Map (keys ignoring case; a meta object's id as "objid"): {rows}.
 */
public class TableControl {

	public Map<String, Object> getTable(String className, Map<String, String> params, HttpServletRequest request)
			throws Exception {
		if (params == null) {
			params = new HashMap<String, String>();
		}
		ITableAware table = (ITableAware) newInstance(className);
		Object result = table.getResult(params, request);
		List rows;
		if (result instanceof IMetaDBQuery) {
			IMetaDBQuery query = (IMetaDBQuery) result;
			String orderBy = table.setDefaultOrderBy(params, request);
			if (StringUtils.isNotBlank(orderBy)) {
				query.setOrderBy(orderBy);
			}
			rows = query.getResult();
		} else {
			rows = result == null ? new ArrayList() : (List) result;
		}
		if (table instanceof ITableBatch) {
			rows = ((ITableBatch) table).tableBatch(rows, params, request);
		}
		List<Map> shown = new ArrayList<Map>();
		for (Object row : rows) {
			Map map = new CaseInsensitiveMap();
			for (Iterator it = FormatUtils.beanToMap(row).entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				map.put(e.getKey(), FormatUtils.toDisplayValue(e.getValue()));
			}
			if (row instanceof IMetaObject && !map.containsKey("objid")) {
				map.put("objid", ((IMetaObject) row).getId());
			}
			shown.add(map);
		}
		Map<String, Object> answer = new HashMap<String, Object>();
		answer.put("rows", shown);
		return answer;
	}

	/**
	 * Runs the class's callCheckBoxPlugin on the checked rows (each made a Map whose keys ignore
	 * case) with the page's parameters.
	 */
	public Object callCheckBoxPlugin(String className, List<Map<String, String>> data, Map<String, String> param,
			HttpServletRequest request) throws Exception {
		ICheckBoxPluginAware plugin = (ICheckBoxPluginAware) newInstance(className);
		List<Map> rows = new ArrayList<Map>();
		if (data != null) {
			for (Map<String, String> row : data) {
				rows.add(new CaseInsensitiveMap(row));
			}
		}
		return plugin.callCheckBoxPlugin(rows, param == null ? new HashMap<String, String>() : param, request);
	}

	private static Object newInstance(String className) throws Exception {
		return Class.forName(className, true, Thread.currentThread().getContextClassLoader()).newInstance();
	}
}
