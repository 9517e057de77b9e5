// Stand-in for the maker's base library (com.obdenix.base.starter): written from this project's callers.
package com.obdenix.base.starter;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Runs the configured starters when the web application starts, in file order. The classpath file
 * is named by the context parameter "starterConfig":
 * &lt;starters&gt;&lt;starter class="..."/&gt;&lt;/starters&gt;.
 * A starter that fails stops the start of the application.
 */
public class StarterListener implements ServletContextListener {
	private static final Logger LOGGER = Logger.getLogger(StarterListener.class);

	public void contextInitialized(ServletContextEvent event) {
		try {
			runStarters(event.getServletContext().getInitParameter("starterConfig"));
		} catch (Exception e) {
			throw new IllegalStateException("Starter failed: " + e.getMessage(), e);
		}
	}

	public void contextDestroyed(ServletContextEvent event) {
	}

	private static void runStarters(String file) throws Exception {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Document document;
		InputStream in = loader.getResourceAsStream(file);
		try {
			document = new SAXReader().read(in);
		} finally {
			in.close();
		}
		List<Element> starters = document.getRootElement().elements("starter");
		for (Element starter : starters) {
			String className = starter.attributeValue("class");
			LOGGER.info("Running starter " + className);
			((IStarter) Class.forName(className, true, loader).newInstance()).start(new Properties());
		}
	}
}
