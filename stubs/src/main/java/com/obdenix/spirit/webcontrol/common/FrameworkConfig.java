// Stand-in for the maker's web control library (com.obdenix.spirit.webcontrol): written from this project's callers.
package com.obdenix.spirit.webcontrol.common;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The web framework settings: the simple elements directly under &lt;settings&gt; of the classpath
 * file spirit-webframework.xml (for example &lt;default-theme&gt;), by element name. No file gives
 * no settings.
 */
public class FrameworkConfig {
	private static final String CONFIG_FILE = "spirit-webframework.xml";

	private static FrameworkConfig instance;

	private final Map<String, Object> config;

	private FrameworkConfig(Map<String, Object> config) {
		this.config = config;
	}

	public static synchronized FrameworkConfig getInstance() {
		if (instance == null) {
			instance = new FrameworkConfig(load());
		}
		return instance;
	}

	public Map<String, Object> getConfig() {
		return config;
	}

	private static Map<String, Object> load() {
		Map<String, Object> result = new HashMap<String, Object>();
		URL url = Thread.currentThread().getContextClassLoader().getResource(CONFIG_FILE);
		if (url == null) {
			return result;
		}
		try {
			InputStream in = url.openStream();
			try {
				Document document = new SAXReader().read(in);
				List<Element> elements = document.getRootElement().elements();
				for (Element element : elements) {
					if (element.elements().isEmpty()) {
						result.put(element.getName(), element.getTextTrim());
					}
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new RuntimeException("Cannot read " + CONFIG_FILE, e);
		}
		return result;
	}
}
