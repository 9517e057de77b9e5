package com.obdenix.spirit.service.core;

import com.obdenix.spirit.service.core.logger.ServiceLoggerInfo;

import org.apache.log4j.Logger;

/**
 * Decorates another logger: each message is prefixed with the caller's stack frame, the level and
 * the current serial number.
 */
public class LoggerWrapper extends Logger {

	private Logger logger;

	public LoggerWrapper(Logger logger) {
		// The name goes to the base Logger; every overridden method writes through the wrapped
		// instance, and the inherited ones (trace, log, ...) reach it as the base's parent.
		super(logger.getName());
		this.repository = logger.getLoggerRepository();
		this.parent = logger;
		this.logger = logger;
	}

	@Override
	public void debug(Object message) {
		logger.debug(getTrace("debug") + ServiceLoggerInfo.getSerialNo() + ":" + message);
	}

	@Override
	public void debug(Object message, Throwable throwable) {
		logger.debug(getTrace("debug") + ServiceLoggerInfo.getSerialNo() + ":" + message, throwable);
	}

	@Override
	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	@Override
	public void info(Object message) {
		logger.info(getTrace("info") + ServiceLoggerInfo.getSerialNo() + ":" + message);
	}

	@Override
	public void info(Object message, Throwable throwable) {
		logger.info(getTrace("info") + ServiceLoggerInfo.getSerialNo() + ":" + message, throwable);
	}

	@Override
	public boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}

	@Override
	public void warn(Object message) {
		logger.warn(getTrace("warn") + ServiceLoggerInfo.getSerialNo() + ":" + message);
	}

	@Override
	public void warn(Object message, Throwable throwable) {
		logger.warn(getTrace("warn") + ServiceLoggerInfo.getSerialNo() + ":" + message, throwable);
	}

	@Override
	public boolean isTraceEnabled() {
		return logger.isTraceEnabled();
	}

	@Override
	public void error(Object message) {
		logger.error(getTrace("error") + ServiceLoggerInfo.getSerialNo() + ":" + message);
	}

	@Override
	public void error(Object message, Throwable throwable) {
		logger.error(getTrace("error") + ServiceLoggerInfo.getSerialNo() + ":" + message, throwable);
	}

	@Override
	public void fatal(Object message) {
		logger.fatal(getTrace("fatal") + ServiceLoggerInfo.getSerialNo() + ":" + message);
	}

	@Override
	public void fatal(Object message, Throwable throwable) {
		logger.fatal(getTrace("fatal") + ServiceLoggerInfo.getSerialNo() + ":" + message, throwable);
	}

	// Returns the caller's stack frame (the one right after the wrapper method) followed by the level
	private String getTrace(String level) {
		StackTraceElement stackTrace[] = Thread.currentThread().getStackTrace();
		int callerIndex = -1;
		// Keeps the last frame whose text starts with this class and level, then steps one frame
		// further to reach the caller. For frames [getStackTrace, getTrace, LoggerWrapper.info,
		// Caller.run], callerIndex becomes 3.
		for (int i = 0; i < stackTrace.length; i++) {
			if (stackTrace[i].toString().startsWith(
					LoggerWrapper.class.getName() + "." + level)) {
				callerIndex = i + 1;
			}
		}

		// No separator follows the frame, e.g. "Caller.run(Caller.java:10)info-". With no match,
		// the prefix is just "info-".
		return (callerIndex == -1 ? "" : stackTrace[callerIndex].toString()) + level + "-" ;
	}

}
