// Stand-in for the maker's control-server library (com.obdenix.base.control.server): written from this project's callers.
package com.obdenix.base.control.server;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Settings of a ControlServer, read from an XML file:
 * &lt;server&gt;&lt;host&gt;localhost&lt;/host&gt;&lt;port&gt;9099&lt;/port&gt;&lt;handler&gt;class&lt;/handler&gt;&lt;/server&gt;.
 * The handler class is a java.util.concurrent.Callable with a public one-argument constructor that takes
 * the received request object; its call() result is the answer.
 */
public class ServerConfig {
	private String host;
	private int port;
	private String handlerClass;

	public ServerConfig(URL configUrl) {
		try {
			InputStream in = configUrl.openStream();
			try {
				Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
				host = text(root, "host");
				port = Integer.parseInt(text(root, "port"));
				handlerClass = text(root, "handler");
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot read server config " + configUrl, e);
		}
	}

	private static String text(Element root, String tagName) {
		NodeList nodes = root.getElementsByTagName(tagName);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getHandlerClass() {
		return handlerClass;
	}
}
