// Stand-in for the maker's base library (com.obdenix.base.starter): written from this project's callers.
package com.obdenix.base.starter;

import java.io.InputStream;
import java.net.URL;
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
 * is named by the context parameter "starterConfig" (default starter.xml):
 * &lt;starters&gt;&lt;starter class="..."&gt;&lt;property name="n"&gt;v&lt;/property&gt;&lt;/starter&gt;&lt;/starters&gt;.
 * A starter that fails stops the start of the application.
 */
public class StarterListener implements ServletContextListener {
	private static final Logger LOGGER = Logger.getLogger(StarterListener.class);

	public void contextInitialized(ServletContextEvent event) {
		String file = event.getServletContext().getInitParameter("starterConfig");
		if (file == null || file.trim().length() == 0) {
			file = "starter.xml";
		}
		try {
			runStarters(file.trim());
		} catch (Exception e) {
			throw new IllegalStateException("Starter failed: " + e.getMessage(), e);
		}
	}

	public void contextDestroyed(ServletContextEvent event) {
	}

	public static void runStarters(String file) throws Exception {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		URL url = loader.getResource(file);
		if (url == null) {
			LOGGER.info("No starter file " + file);
			return;
		}
		SAXReader reader = new SAXReader(false);
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document document;
		InputStream in = url.openStream();
		try {
			document = reader.read(in);
		} finally {
			in.close();
		}
		List<Element> starters = document.getRootElement().elements("starter");
		for (Element starter : starters) {
			String className = starter.attributeValue("class");
			Properties properties = new Properties();
			List<Element> props = starter.elements("property");
			for (Element p : props) {
				properties.setProperty(p.attributeValue("name"), p.getText());
			}
			Class<?> c = Class.forName(className, true, loader);
			if (!IStarter.class.isAssignableFrom(c)) {
				throw new IllegalArgumentException(className + " is not an IStarter");
			}
			LOGGER.info("Running starter " + className);
			((IStarter) c.newInstance()).start(properties);
		}
	}
}
