// Stand-in for the maker's web control library (com.obdenix.spirit.webcontrol): written from this project's callers.
package com.obdenix.spirit.webcontrol.table;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * A table's data source. getResult gives an IMetaDBQuery or a List of rows (Maps or beans);
 * setDefaultOrderBy gives the order used for a query when the page asks for none.
 */
public interface ITableAware {
	Object getResult(Map<String, String> params, HttpServletRequest request) throws Exception;

	String setDefaultOrderBy(Map<String, String> params, HttpServletRequest request) throws Exception;
}
