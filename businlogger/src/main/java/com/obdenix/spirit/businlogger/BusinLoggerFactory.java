/*
 * Builds one business-log record for a user and, when given, an HTTP request, then saves it.
 * getLogger creates a BusinLoggerImpl, sets the user ID and, if the request is not null, fills the
 * client IP and the request URL before wrapping the record in a new factory. Callers then set the
 * other fields through the delegating accessors and call record to save it. Every accessor
 * forwards to the wrapped record, so getLogger or setBusinLogger must run first.
 */
package com.obdenix.spirit.businlogger;

import com.obdenix.base.metadb.IMetaDBContext;
import com.obdenix.base.metadb.IMetaDBTemplateExecutor;
import com.obdenix.base.metadb.MetaDBContextFactory;
import com.obdenix.base.metadb.MetaDBTemplate;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class BusinLoggerFactory {
	/**
	 * Wrapped record that all accessors and record use; null until getLogger or setBusinLogger
	 * assigns it.
	 */
	IBusinLogger businLogger;

	public  static BusinLoggerFactory getLogger(String userID,HttpServletRequest request){
		BusinLoggerFactory businLoggerFactory=new BusinLoggerFactory();
		IBusinLogger businLogger=new BusinLoggerImpl();
		businLogger.setUserID(userID);
		if(request!=null){
			// An IP already on the record is kept; only a blank one is filled from the request.
			if(StringUtils.isBlank(businLogger.getIpAddress())){
				businLogger.setIpAddress(getIpAddr(request));
			}
			// The URL is context path plus servlet path, e.g. "/app" + "/order.do" gives
			// "/app/order.do"; the servlet API keeps path info and query string out of both parts.
			businLogger.setURL(request.getContextPath()+request.getServletPath());
		}
		businLoggerFactory.setBusinLogger(businLogger);
		return businLoggerFactory;
	}
	
	/**
	 * save runs inside the template's doInTransaction callback, so the write happens within the
	 * transaction the template opens; the callback ignores ctx and works through the captured
	 * businLogger field.
	 */
	public void record(){
		MetaDBTemplate metaDBTemplate=new MetaDBTemplate(
				MetaDBContextFactory.CREATE_ONLY);
		metaDBTemplate.callExecutor(new IMetaDBTemplateExecutor() {
			public void doInTransaction(IMetaDBContext ctx) {
				businLogger.save();
			}
		});
	}
	
	/**
	 * Without a request, only the user ID is set; IP address and URL stay as the new record holds
	 * them.
	 */
	public static BusinLoggerFactory getLogger(String userID){
		return getLogger(userID,null);
	}
	
	
	public IBusinLogger getBusinLogger() {
		return businLogger;
	}
	public void setBusinLogger(IBusinLogger businLogger) {
		this.businLogger = businLogger;
	}
	
	public String getUserID() {
		return businLogger.getUserID();
	}

	public void setUserID(String value) {
		businLogger.setUserID(value);
	}


	public Integer getOperateType() {
		return businLogger.getOperateType();
	}

	public void setOperateType(Integer value) {
		businLogger.setOperateType(value);
	}

	public String getDescription() {
		return businLogger.getDescription();
	}

	public void setDescription(String value) {
		businLogger.setDescription(value);
	}

	public Date getStartTime() {
		return businLogger.getStartTime();
	}

	public void setStartTime(Date value) {
		businLogger.setStartTime( value);
	}

	public Date getEndTime() {
		return businLogger.getEndTime();
	}

	public void setEndTime(Date value) {
		businLogger.setEndTime( value);
	}

	public String getURL() {
		return businLogger.getURL();
	}

	public void setURL(String value) {
		businLogger.setURL(value);
	}

	public Integer getMenuID() {
		return businLogger.getMenuID();
	}

	public void setMenuID(Integer value) {
		businLogger.setMenuID(value);
	}

	public String getPhysicalAddress() {
		return businLogger.getPhysicalAddress();
	}

	public void setPhysicalAddress(String value) {
		businLogger.setPhysicalAddress(value);
	}


	public String getIpAddress() {
		return businLogger.getIpAddress();
	}

	public void setIpAddress(String value) {
		businLogger.setIpAddress(value);
	}

	public String getModuleName() {
		return businLogger.getModuleName();
	}

	public void setModuleName(String value) {
		businLogger.setModuleName(value);
	}
	// Client address: proxy headers first, then the direct remote address
	private static String getIpAddr(HttpServletRequest request) {
		String ip = request.getHeader("x-forwarded-for");
		// A header counts as absent when it is null, empty or "unknown" in any letter case;
		// getRemoteAddr is the last source.
		if (ip == null || ip.length() == 0|| "unknown".equalsIgnoreCase(ip)) {
			ip = request.getHeader("Proxy-Client-IP");
		}
		if (ip == null || ip.length() == 0|| "unknown".equalsIgnoreCase(ip)) {
			ip = request.getHeader("WL-Proxy-Client-IP");
		}
		if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
			ip = request.getRemoteAddr();
		}

		return ip;

	}
}
