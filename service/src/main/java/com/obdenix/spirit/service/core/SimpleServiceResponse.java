/*
 * Service response built by the two factories: a return code and message, plus parameters from
 * SimpleParamObject and records read with a resettable cursor. isSuccess depends only on the
 * return code matching SUCCESS_CODE. The serial number and call times start null and are filled
 * through their setters afterwards.
 */
package com.obdenix.spirit.service.core;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 功能说明:服务响应简单实现：返回码、返回信息、参数、记录、流水号及调用时间.
 */
public class SimpleServiceResponse extends SimpleParamObject implements IServiceResponse {

	private static final long serialVersionUID = 1L;

	/**
	 * 成功返回码
	 */
	public static final String SUCCESS_CODE = "0000000";

	private String returnCode;
	private String returnMessage;
	private String serialNo;
	private Date callStartTime;
	private Date callEndTime;
	private List recordList = new ArrayList();
	private int position;

	/**
	 * Protected so that subclasses, such as the deprecated response in the old package, can build
	 * instances.
	 */
	protected SimpleServiceResponse(String returnCode, String returnMessage) {
		this.returnCode = returnCode;
		this.returnMessage = returnMessage;
	}

	public static SimpleServiceResponse createSuccessResponse(String message) {
		return new SimpleServiceResponse(SUCCESS_CODE, message);
	}

	public static SimpleServiceResponse createFailResponse(String returnCode, String message) {
		// Nothing stops the fail factory from receiving SUCCESS_CODE; such a response reports
		// success.
		return new SimpleServiceResponse(returnCode, message);
	}

	@Override
	public boolean isSuccess() {
		// Called on the constant, so a null return code gives false without an exception.
		return SUCCESS_CODE.equals(returnCode);
	}

	@Override
	public String getReturnCode() {
		return returnCode;
	}

	@Override
	public String getReturnMessage() {
		return returnMessage;
	}

	@Override
	public String getSerialNo() {
		return serialNo;
	}

	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}

	@Override
	public Date getCallStartTime() {
		return callStartTime;
	}

	@Override
	public Date getCallEndTime() {
		return callEndTime;
	}

	@Override
	public void setCallStartTime(Date startDate) {
		this.callStartTime = startDate;
	}

	@Override
	public void setCallEndTime(Date endDate) {
		this.callEndTime = endDate;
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
		// Same cursor rule as in SimpleServiceRequest: the current size is checked, so records
		// added later are still returned.
		return position < recordList.size();
	}

	@Override
	public Object next() {
		if (!hasNext()) {
			throw new java.util.NoSuchElementException();
		}
		return recordList.get(position++);
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String toString() {
		// Example output: "[0000000] done {amount=42} []", with parameter names in lower case.
		return "[" + returnCode + "] " + returnMessage + " " + super.toString() + " " + recordList;
	}
}
