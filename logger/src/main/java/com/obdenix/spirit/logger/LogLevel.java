/*
 * Defines the fixed set of log levels as enum items: debug, info, warn, error and off. The loader
 * turns each name into a log4j level setting and looks the default up by its number.
 */
package com.obdenix.spirit.logger;

import com.obdenix.base.enumsupport.AbstractEnumItem;

public class LogLevel extends AbstractEnumItem {
	
	public final static LogLevel DEBUG = new LogLevel("debug",0,"Debug", null);
	public final static LogLevel INFO = new LogLevel("info",1,"Info", null);
	public final static LogLevel WARN = new LogLevel("warn",2,"Warn", null);
	public final static LogLevel ERROR = new LogLevel("error",3,"Error", null);
	/**
	 * OFF has the value 9, not 4. A DEFAULTLOGLEVEL setting must use one of the values 0, 1, 2, 3
	 * or 9.
	 */
	public final static LogLevel OFF = new LogLevel("off",9,"Off", null);
	
	protected LogLevel(String enumItemName, int enumItemValue,
			String enumItemInfo, String enumItemDisplayValue) {
		super(enumItemName, enumItemValue, enumItemInfo, enumItemDisplayValue);
	}

}
