/*
 * Hands out Log instances by name. The configuration is loaded on first use. A name is resolved
 * first exactly, then through its nearest configured package prefix, and otherwise falls back to
 * the default wrapper.
 */
package com.obdenix.spirit.logger;

import org.apache.commons.logging.Log;

public class LoggerFactory {
	public static LoggerConfig _plugin = new LoggerConfig();

	public static synchronized Log getLogger(String loggerName) {
		// The map stays null if the last load threw, so the next call tries to load again with a
		// new config.
		if (_plugin.getNameLoggerMap() == null) {

			_plugin = new LoggerConfig() ;
			_plugin.reloadAll();
		}

		Log ret = (Log) _plugin.getNameLoggerMap().get(
				loggerName);
		if (ret != null) {
			return ret;
		}

		String name = _plugin.findLoggerName(loggerName);
		if (name != null) {

			ret = (Log) _plugin.getNameLoggerMap().get(name);
			if (ret != null) {
				return ret;
			}
			return _plugin.getDefaultWrapper();
		} else {

			return _plugin.getDefaultWrapper();
		}

	}



	public static Log getLogger(Class clazz) {
		return getLogger(clazz.getName());
	}
}
