/*
 * Checks how LoggerFactory maps class names to named loggers and their files. The mapping comes
 * from LoggerConfig rows saved through MetaDBTemplate, and names outside any mapped package fall
 * back to a shared default logger. The first test saves two mappings, one at INFO and one at OFF,
 * logs through several loggers, then reads the files under logs. The second test replaces the
 * static _plugin so that eight threads race to trigger the first configuration load.
 */
package com.obdenix.spirit.logger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obdenix.base.metadb.IMetaObjectImpl;
import com.obdenix.base.metadb.MetaDBTemplate;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.junit.Test;

public class LoggerFactoryTest {

	/** Surefire runs in target/, so loggerconfig.properties' folder "logs" is target/logs. */
	private static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File("logs", name + ".log").toPath()), "UTF-8");
	}

	@Test
	public void packageMappedLoggerWritesOwnFileOthersGetDefault() throws Exception {
		// Files from earlier runs are removed so the content checks below see only this run's
		// output. A missing file just makes delete return false.
		new File("logs/trade.log").delete();
		new File("logs/default.log").delete();
		new File("logs/quiet.log").delete();
		IMetaObjectImpl row = new MetaDBTemplate().createNewMetaObject(LoggerConfig.entityName);
		row.put("LoggerName", "trade");
		row.put("PackageName", "com.acme.trade");
		row.setEnumValue("LogLevel", LogLevel.INFO.getEnumItemValue());
		row.save();
		IMetaObjectImpl off = new MetaDBTemplate().createNewMetaObject(LoggerConfig.entityName);
		off.put("LoggerName", "quiet");
		off.put("PackageName", "com.acme.quiet");
		off.setEnumValue("LogLevel", LogLevel.OFF.getEnumItemValue());
		off.save();

		// A class in a subpackage of com.acme.trade resolves to the "trade" logger, and asking by
		// the logger's own name returns that same instance.
		Log trade = LoggerFactory.getLogger("com.acme.trade.sub.Order");
		assertSame(trade, LoggerFactory.getLogger("trade"));
		assertFalse(((LoggerWrapper) trade).isDefaultLogger());
		trade.info("order placed");
		// The mapping's level is INFO, so this debug line must not reach trade.log.
		trade.debug("below the configured level");

		// "com.acme.tradex" starts with the string "com.acme.trade" but is a different package, so
		// it must not match the mapping and gets the default logger.
		Log other = LoggerFactory.getLogger("com.acme.tradex.Other");
		// An unrelated class yields the very same default instance, so all unmapped names share
		// one default logger.
		assertSame(other, LoggerFactory.getLogger(LoggerFactoryTest.class));
		assertTrue(((LoggerWrapper) other).isDefaultLogger());
		other.info("unmapped");
		// The quiet mapping is OFF, so even an error must not be written.
		LoggerFactory.getLogger("com.acme.quiet.Job").error("switched off");

		String tradeLog = read("trade");
		assertTrue(tradeLog, tradeLog.contains("[TRADE]") && tradeLog.contains("order placed"));
		assertFalse(tradeLog.contains("below the configured level") || tradeLog.contains("unmapped"));
		String defaultLog = read("default");
		assertTrue(defaultLog, defaultLog.contains("[DEFAULT]") && defaultLog.contains("unmapped"));
		assertFalse(defaultLog.contains("order placed"));
		// Passes when quiet.log was never created, or when it exists without the message.
		assertFalse(new File("logs", "quiet.log").exists() && read("quiet").contains("switched off"));
	}

	@Test
	public void threadsAskingForTheirFirstLoggerAtOnceAllGetOne() throws Exception {
		// A fresh LoggerConfig makes the first getLogger in each thread find configuration not yet
		// loaded, so the threads race on that first load.
		LoggerFactory._plugin = new LoggerConfig();
		final List<Object> got = Collections.synchronizedList(new ArrayList<Object>());
		Thread[] threads = new Thread[8];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread() {
				public void run() {
					try {
						got.add(LoggerFactory.getLogger("com.acme.Job"));
					} catch (RuntimeException e) {
						// An exception thrown inside a thread would not fail the test, so it is
						// collected and then fails the instanceof assertion below.
						got.add(e);
					}
				}
			};
			threads[i].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		// the next test loads the configuration afresh
		LoggerFactory._plugin = new LoggerConfig();
		for (Object logger : got) {
			assertTrue(String.valueOf(logger), logger instanceof Log);
		}
	}
}
