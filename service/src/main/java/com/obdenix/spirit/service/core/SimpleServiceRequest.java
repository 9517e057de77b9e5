/*
 * Service request holding a function code, case-insensitive parameters from SimpleParamObject, and
 * a list of records. Records are read with a single cursor through hasNext and next. resetIterator
 * moves the cursor back to the start, so the records can be read again.
 */
package com.obdenix.spirit.service.core;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能说明:服务请求简单实现：功能编号、参数及记录.
 */
public class SimpleServiceRequest extends SimpleParamObject implements IServiceRequest {

	private static final long serialVersionUID = 1L;

	private String functionCode;
	private List recordList = new ArrayList();
	/**
	 * Cursor shared by every reader of this request. hasNext compares it with the current list
	 * size, so records added mid-iteration are still reached.
	 */
	private int position;

	public SimpleServiceRequest(String functionCode) {
		this.functionCode = functionCode;
	}

	@Override
	public String getFunctionCode() {
		return functionCode;
	}

	/**
	 * 添加一条记录.
	 * @param record 记录
	 */
	public void addRecord(IParamObject record) {
		recordList.add(record);
	}

	@Override
	public int getRecordCount() {
		return recordList.size();
	}

	@Override
	public void resetIterator() {
		position = 0;
	}

	@Override
	public boolean hasNext() {
		return position < recordList.size();
	}

	@Override
	public Object next() {
		if (!hasNext()) {
			throw new java.util.NoSuchElementException();
		}
		// Returns the record at the cursor, then advances the cursor past it.
		return recordList.get(position++);
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
