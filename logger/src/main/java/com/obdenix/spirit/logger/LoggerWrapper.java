/*
 * Lets commons-logging calls reach a log4j Logger that can be swapped at runtime, so wrappers
 * already handed to callers follow a reload.
 */
package com.obdenix.spirit.logger;

import org.apache.commons.logging.Log;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Commons logging {@link Log} backed by a replaceable Log4J logger.
 */
public  class LoggerWrapper implements Log {


  private Logger logger;
  /**
   * Set to true only for the wrapper that initData builds from the base properties.
   */
  private boolean defaultLogger ;
  /**
   * Passed with every log call so log4j skips this class when it works out the caller's class and
   * line.
   */
  private static final String FQCN = LoggerWrapper.class.getName();

  public LoggerWrapper(Logger logger,boolean defaultLogger) {
    this.logger = logger;
    this.defaultLogger = defaultLogger ;
  }

  /**
   * Replaces the target logger under the same wrapper. Callers holding this object pick up the
   * change on their next call.
   */
  public void updateLogger(Logger logger,boolean defaultLogger){
	  this.logger = logger ;
	  this.defaultLogger = defaultLogger ;
  }
  public boolean isDefaultLogger(){
	  return this.defaultLogger ;
  }

  public void debug(Object o) {
    logger.log(FQCN, Level.DEBUG, o, null);
  }

  public void debug(Object o, Throwable throwable) {
    logger.log(FQCN, Level.DEBUG, o, throwable);
  }

  public void error(Object o) {
    logger.log(FQCN, Level.ERROR, o, null);
  }

  public void error(Object o, Throwable throwable) {
    logger.log(FQCN, Level.ERROR, o, throwable);
  }

  public void fatal(Object o) {
    logger.log(FQCN, Level.FATAL, o, null);
  }

  public void fatal(Object o, Throwable throwable) {
    logger.log(FQCN, Level.FATAL, o, throwable);
  }

  public void info(Object o) {
    logger.log(FQCN, Level.INFO, o, null);
  }

  public void info(Object o, Throwable throwable) {
    logger.log(FQCN, Level.INFO, o, throwable);
  }

  public boolean isDebugEnabled() {
    return logger.isDebugEnabled();
  }

  /**
   * Levels without their own check method are tested through isEnabledFor.
   */
  public boolean isErrorEnabled() {
    return logger.isEnabledFor(Level.ERROR);
  }

  public boolean isFatalEnabled() {
    return logger.isEnabledFor(Level.FATAL);
  }

  public boolean isInfoEnabled() {
    return logger.isInfoEnabled();
  }

  public boolean isTraceEnabled() {
    return logger.isTraceEnabled();
  }

  public boolean isWarnEnabled() {
    return logger.isEnabledFor(Level.WARN);
  }

  public void trace(Object o) {
    logger.log(FQCN, Level.TRACE, o, null);
  }

  public void trace(Object o, Throwable throwable) {
    logger.log(FQCN, Level.TRACE, o, throwable);
  }

  public void warn(Object o) {
    logger.log(FQCN, Level.WARN, o, null);
  }

  public void warn(Object o, Throwable throwable) {
    logger.log(FQCN, Level.WARN, o, throwable);
  }

public Logger getLogger() {
	return logger;
}
}
