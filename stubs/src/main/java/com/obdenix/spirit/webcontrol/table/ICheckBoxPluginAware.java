// Stand-in for the maker's web control library (com.obdenix.spirit.webcontrol): written from this project's callers.
package com.obdenix.spirit.webcontrol.table;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The action run on the rows checked in a table (data: the checked rows, keys ignoring case).
 */
public interface ICheckBoxPluginAware {
	Object callCheckBoxPlugin(List<Map> data, Map param, HttpServletRequest request) throws Exception;
}
