// Stand-in for the maker's web control library (com.obdenix.spirit.webcontrol): written from this project's callers.
package com.obdenix.spirit.webcontrol.table;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Turns the rows of a table (as getResult gave them) into the rows shown.
 */
public interface ITableBatch {
	List tableBatch(List rows, Map params, HttpServletRequest request) throws Exception;
}
