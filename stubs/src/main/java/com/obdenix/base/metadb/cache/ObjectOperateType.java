// Stand-in for the maker's MetaDB library (com.obdenix.base.metadb): written from this project's callers.
package com.obdenix.base.metadb.cache;

import com.obdenix.base.enumsupport.AbstractEnumItem;

/**
 * What a transaction did to a row.
 */
public class ObjectOperateType extends AbstractEnumItem {
	public static final ObjectOperateType INSERT = new ObjectOperateType("INSERT", 1, "insert", "新增");
	public static final ObjectOperateType UPDATE = new ObjectOperateType("UPDATE", 2, "update", "修改");
	public static final ObjectOperateType DELETE = new ObjectOperateType("DELETE", 3, "delete", "删除");

	protected ObjectOperateType(String name, int value, String info, String displayValue) {
		super(name, value, info, displayValue);
	}
}
