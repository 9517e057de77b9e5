/*
 * Builds log4j loggers from a properties resource and from rows of a metadata table, and keeps two
 * lookups: logger name to wrapper, and package name to logger name. initData first sets up the
 * default logger from loggerconfig.properties; a failure there throws. It then reads the
 * SPRT_LOGGERCONFIG rows; a failure there is only logged. Every logger gets its own daily rolling
 * file and can also write to the console. Wrappers that callers already hold have their logger
 * swapped in place on reload, so they follow the new settings.
 */
package com.obdenix.spirit.logger;

import com.obdenix.base.enumsupport.EnumItemContext;
import com.obdenix.base.metadb.IEntity;
import com.obdenix.base.metadb.IMetaObject;
import com.obdenix.base.metadb.MetaDBContextFactory;
import com.obdenix.base.metadb.MetaDBTemplate;
import com.obdenix.base.metadb.cache.IMetaDBCacheContext;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class LoggerConfig {
	/**
	 * Stays null until initData first completes, which is how LoggerFactory tells whether loading
	 * is still needed. Keys are case-insensitive.
	 */
	private Map nameLoggerMap;
	private LoggerWrapper defaultWrapper;
	/**
	 * Maps a package or class name to a logger name, case-insensitively. It is rebuilt from
	 * scratch on every load.
	 */
	private Map packageNameMap;

	private static final Logger LOGGER = Logger.getLogger(LoggerConfig.class);

	public static final String entityName = "SPRT_LOGGERCONFIG";

	public void initData() {
		Properties properties = new Properties();
		String logFileDir = null ;
		boolean isCmdout = false ;
		int intLevel = 0;
		String logPattern = null ;

		try {

			// A missing resource makes load, and then close, throw NullPointerException. Like any
			// failure in this block, it surfaces as LoggerException 0002.
			InputStream inputFile = Thread.currentThread().getContextClassLoader().getResourceAsStream("loggerconfig.properties");
			try {
				properties.load(inputFile);
			} finally {
				inputFile.close();
			}
			logFileDir = properties.getProperty("LOGFILEDIR");
			// An absent value, or anything other than "true" in any case, gives false.
			isCmdout = Boolean.valueOf(properties.getProperty("LOGCMDDISPLAY")) ;
			// A blank or absent value keeps 0, which is DEBUG. A non-numeric value throws and ends
			// up as error 0002.
			if(StringUtils.isNotBlank(properties.getProperty("DEFAULTLOGLEVEL"))){
				intLevel = Integer.valueOf(properties.getProperty("DEFAULTLOGLEVEL")) ;
			}
			LogLevel  defaultLevel = (LogLevel) EnumItemContext.getInstance().getEnumItem(LogLevel.class.getName(),intLevel);
			logPattern = properties.getProperty("LOGPATTERN") ;

			LOGGER.debug("日志文件路径["+logFileDir+"]");
			LOGGER.debug("日志文件输出格式["+logPattern+"]");
			LOGGER.debug("日志是否输出到控制台["+isCmdout+"]");
			LOGGER.debug("默认日志等级["+defaultLevel.getEnumItemName()+"]");

			// Without LOGFILEDIR this throws NullPointerException, which is reported as 0002.
			File dir = new File(logFileDir);
			if(!dir.exists()){
				dir.mkdirs();
			}
			defaultWrapper = this.createLogger(logFileDir,isCmdout,logPattern,"default",defaultLevel);
			// createLogger always builds a non-default wrapper, so this step marks it as the
			// default.
			defaultWrapper.updateLogger(defaultWrapper.getLogger(),true);
		} catch (Exception e) {
			throw new LoggerException("0002", e);
		}

		// Works on a copy and publishes it only at the end. Readers therefore see either the old
		// map or the complete new one, and earlier wrappers stay in it so they can be updated in
		// place.
		Map _nameLoggerMap = (nameLoggerMap == null) ? new CaseInsensitiveMap()
				: new CaseInsensitiveMap(nameLoggerMap);

		packageNameMap = new CaseInsensitiveMap();
		try {
			IEntity entity = MetaDBContextFactory.getInstance().getEntity(
					entityName);

			MetaDBTemplate template = new MetaDBTemplate();

			List configs = template.query(entity, "1=1", Collections.EMPTY_MAP);

			Iterator iter = configs.iterator();
			while (iter.hasNext()) {
				IMetaObject mo = (IMetaObject) iter.next();
				String loggerName = (String) mo.get("LoggerName");
				LogLevel logLevel = (LogLevel) mo.get("LogLevel");
				String logPackage = (String) mo
						.get("PackageName");
				// If two rows name the same package, the later row wins.
				this.configPackageMapping(logPackage, loggerName);
				LOGGER.debug("准备创建日志记录器" + loggerName + "]针对Package[" + logPackage
						+ "]日志级别" + logLevel + "]");
				LoggerWrapper wrap = createLogger(logFileDir,isCmdout,logPattern,loggerName, logLevel);
				
				//原来的logger
				LoggerWrapper current = (LoggerWrapper) _nameLoggerMap.get(loggerName);
				// An existing wrapper gets the new log4j logger instead of being replaced, so
				// references handed out before the reload keep working.
				if(current!=null){
					//重置logger
					current.updateLogger(wrap.getLogger(), false);
				}else{
					_nameLoggerMap.put(loggerName, wrap);
				}

			}
		} catch (Exception ex) {
			// A database failure does not stop loading. The default logger and any rows read
			// before the failure are still published.
			LOGGER.warn("load [sprt_loggerconfig] failed.", ex);
		}
		
		
		nameLoggerMap = _nameLoggerMap;
	}
	
	private LoggerWrapper createLogger(String logFileDir,boolean cmdout,String logPattern,String loggerName,LogLevel logLevel){
		try{
			// For example, the name "audit" with the pattern "%m%n" gives "[AUDIT]%m%n", used for
			// both the file and the console.
			logPattern = "[" + loggerName.toUpperCase() + "]" + logPattern;
			Properties logProperties = new Properties();

			// For example, this gives log4j.logger.audit=info,audit, where the appender has the
			// same name as the logger.
			logProperties.setProperty("log4j.logger." + loggerName, logLevel.getEnumItemName() + "," + loggerName);
			logProperties.setProperty("log4j.appender."+loggerName,"org.apache.log4j.DailyRollingFileAppender");
			logProperties.setProperty("log4j.appender."+loggerName+".DatePattern","'.'yyyy-MM-dd");
			logProperties.setProperty("log4j.appender."+loggerName+".layout","org.apache.log4j.EnhancedPatternLayout");
			logProperties.setProperty("log4j.appender."+loggerName+".layout.ConversionPattern",logPattern);
			// This writes to <dir>/audit.log. Each day's file is rolled to a name with a
			// '.yyyy-MM-dd' suffix.
			logProperties.setProperty("log4j.appender."+loggerName+".File",logFileDir+ File.separator+loggerName+".log");

			if(cmdout){
				logProperties.setProperty("log4j.appender.cmd","org.apache.log4j.ConsoleAppender");
				logProperties.setProperty("log4j.appender.cmd.layout","org.apache.log4j.PatternLayout");
				logProperties.setProperty("log4j.appender.cmd.layout.ConversionPattern",logPattern);
				// Replaces the setting above so the logger also writes to the shared appender
				// named cmd.
				logProperties.setProperty("log4j.logger." + loggerName, logLevel.getEnumItemName()+","+loggerName+",cmd");
			}

			PropertyConfigurator.configure(logProperties);

			return new LoggerWrapper(Logger.getLogger(loggerName),false);
		}catch (Exception e){
			throw new LoggerException("0001",e,new Object[]{loggerName});
		}
	}

	public void saveCacheStatus() {

	}

	public void reloadAll() {
		this.initData();
	}

	public void setCacheContext(IMetaDBCacheContext cacheContext) {

	}

	public Map getNameLoggerMap() {
		return nameLoggerMap;
	}

	public String[] getCachedEntityNames() {
		return new String[]{entityName};
	}

	public LoggerWrapper getDefaultWrapper() {
		return this.defaultWrapper ;
	}

	private void configPackageMapping(String packagename, String loggername) {
		packageNameMap.put(packagename, loggername);
	}

	/**
	 * 从类名开始找配置的包名,找不到则向上依次找前面的
	 */
	public String findLoggerName(String name) {
		String origName = name;
		String ret = (String) packageNameMap.get(origName);
		if (ret != null) {
			return ret;
		}
		int pos = 0;
		// Strips one trailing segment at a time, so the most specific configured prefix wins. For
		// "com.a.b.Foo" it tries "com.a.b", then "com.a", then "com". The > 0 test stops before a
		// lookup with an empty or leading-dot prefix. It returns null when nothing matches.
		while ((pos = origName.lastIndexOf('.')) > 0) {
			origName = origName.substring(0, pos);
			String loggerName = (String) packageNameMap.get(origName);
			if (loggerName != null) {
				return loggerName;
			}
		}
		return null;
	}

}
