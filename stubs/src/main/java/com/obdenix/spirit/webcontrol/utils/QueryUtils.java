// Stand-in for the maker's web control library (com.obdenix.spirit.webcontrol): written from this project's callers.
package com.obdenix.spirit.webcontrol.utils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Builds filter conditions for table queries; values go in as named parameters.
 */
public class QueryUtils {

	/**
	 * Appends " and column like :name" (name made from the column) and puts "%value%" under that
	 * name, unless the value is blank.
	 */
	public static void buildLike(String column, String value, StringBuilder sql, Map params) {
		if (StringUtils.isBlank(value)) {
			return;
		}
		String name = column.replaceAll("\\W", "_");
		sql.append(" and ").append(column).append(" like :").append(name).append("\n");
		params.put(name, "%" + value + "%");
	}
}
