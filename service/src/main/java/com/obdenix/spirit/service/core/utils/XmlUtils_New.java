/*
 * Reads an adapter settings XML from the classpath and maps each adapter element's trimmed type
 * attribute to its trimmed implement attribute, in document order.
 */
package com.obdenix.spirit.service.core.utils;

import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XML读取工具.
 */
public class XmlUtils_New {

	/**
	 * 读取类路径下的适配器配置文件：每个adapter元素的type属性对应其implement属性.
	 * 
	 * @param resourceName 类路径资源名
	 * @return &lt;type, implement&gt;
	 */
	public static Map<String, String> loadXml(String resourceName) throws Exception {
		// The thread's context class loader is tried first, so a caller can put its own copy of
		// the resource in front. The class's own loader is the fallback, and if neither finds the
		// resource an IllegalStateException is thrown.
		URL url = Thread.currentThread().getContextClassLoader().getResource(resourceName);
		if (url == null) {
			url = XmlUtils_New.class.getClassLoader().getResource(resourceName);
		}
		if (url == null) {
			throw new IllegalStateException("未找到" + resourceName);
		}
		Map<String, String> result = new LinkedHashMap<String, String>();
		// getElementsByTagName finds adapter elements at any depth; if two share a type, the later
		// implement replaces the earlier one but the LinkedHashMap keeps the first position.
		NodeList adapters = loadDocument(url).getDocumentElement().getElementsByTagName("adapter");
		for (int i = 0; i < adapters.getLength(); i++) {
			Element adapter = (Element) adapters.item(i);
			result.put(adapter.getAttribute("type").trim(), adapter.getAttribute("implement").trim());
		}
		return result;
	}

	/**
	 * 解析XML文档.
	 */
	public static Document loadDocument(URL url) throws Exception {
		InputStream in = url.openStream();
		// The stream is closed in finally, including when parsing throws.
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} finally {
			in.close();
		}
	}
}
