/*
 * Serializes service requests and responses to a small XML text and parses them back. Writers walk
 * the object's params and then its records, tagging each param with a type; readers rebuild a
 * SimpleServiceRequest or SimpleServiceResponse from the same layout. The type attribute drives
 * the round trip: java.lang values keep their simple class name, Date travels as epoch
 * milliseconds, null as type "null", and other classes as String text.
 */
package com.obdenix.spirit.service.core.impl.webservice;

import com.obdenix.spirit.service.core.IParamObject;
import com.obdenix.spirit.service.core.IServiceRequest;
import com.obdenix.spirit.service.core.IServiceResponse;
import com.obdenix.spirit.service.core.SimpleParamObject;
import com.obdenix.spirit.service.core.SimpleServiceRequest;
import com.obdenix.spirit.service.core.SimpleServiceResponse;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XML web service的请求、响应与字符串互转.
 * <pre>
 * &lt;request functioncode="..."&gt;&lt;param name="a" type="Integer"&gt;1&lt;/param&gt;&lt;record&gt;&lt;param .../&gt;&lt;/record&gt;&lt;/request&gt;
 * &lt;response functioncode="..." code="..." message="..." serialno="..." starttime="ms" endtime="ms"&gt;param、record同上&lt;/response&gt;
 * </pre>
 * 参数类型: String、Integer、Long、Float、Double、Boolean、Date(毫秒)、null，其他类型按String传递.
 */
public class StringConverter {

	public static String toString(IServiceRequest request) {
		Document document = newDocument();
		Element root = document.createElement("request");
		document.appendChild(root);
		root.setAttribute("functioncode", request.getFunctionCode());
		// Writing the records consumes the request's own iterator, so it is left at the end
		// afterwards.
		writeParams(root, request);
		writeRecords(root, request);
		return toXml(document);
	}

	public static IServiceRequest getRequestFromString(String xml) {
		Element root = parse(xml);
		// A missing functioncode attribute yields an empty string, not null.
		SimpleServiceRequest request = new SimpleServiceRequest(root.getAttribute("functioncode"));
		readParams(root, request);
		for (Element record : children(root, "record")) {
			SimpleParamObject paramObject = new SimpleParamObject();
			readParams(record, paramObject);
			request.addRecord(paramObject);
		}
		return request;
	}

	public static String toString(String functionCode, IServiceResponse response) {
		Document document = newDocument();
		Element root = document.createElement("response");
		document.appendChild(root);
		root.setAttribute("functioncode", functionCode == null ? "" : functionCode);
		root.setAttribute("code", response.getReturnCode());
		root.setAttribute("message", response.getReturnMessage() == null ? "" : response.getReturnMessage());
		root.setAttribute("serialno", response.getSerialNo() == null ? "" : response.getSerialNo());
		root.setAttribute("starttime", response.getCallStartTime() == null ? "" : String.valueOf(response.getCallStartTime().getTime()));
		root.setAttribute("endtime", response.getCallEndTime() == null ? "" : String.valueOf(response.getCallEndTime().getTime()));
		writeParams(root, response);
		writeRecords(root, response);
		return toXml(document);
	}

	public static IServiceResponse getResponseFromString(String xml) {
		Element root = parse(xml);
		String code = root.getAttribute("code");
		// Success is recognised only by an exact match with SUCCESS_CODE; any other code,
		// including an empty one, rebuilds a fail response carrying that code.
		SimpleServiceResponse response = SimpleServiceResponse.SUCCESS_CODE.equals(code)
				? SimpleServiceResponse.createSuccessResponse(root.getAttribute("message"))
				: SimpleServiceResponse.createFailResponse(code, root.getAttribute("message"));
		response.setSerialNo(root.getAttribute("serialno"));
		// Empty times are skipped, so a response written with a null time reads back with no time
		// set.
		if (root.getAttribute("starttime").length() > 0) {
			response.setCallStartTime(new Date(Long.parseLong(root.getAttribute("starttime"))));
		}
		if (root.getAttribute("endtime").length() > 0) {
			response.setCallEndTime(new Date(Long.parseLong(root.getAttribute("endtime"))));
		}
		readParams(root, response);
		for (Element record : children(root, "record")) {
			SimpleParamObject paramObject = new SimpleParamObject();
			readParams(record, paramObject);
			response.addRecord(paramObject);
		}
		return response;
	}

	private static void writeRecords(Element root, Iterator records) {
		while (records.hasNext()) {
			Element record = root.getOwnerDocument().createElement("record");
			root.appendChild(record);
			writeParams(record, (IParamObject) records.next());
		}
	}

	private static void writeParams(Element parent, IParamObject paramObject) {
		// getParamNames is iterated as plain Objects and cast, so every name must be a String.
		for (Object name : paramObject.getParamNames()) {
			Object value = paramObject.getObject((String) name);
			Element param = parent.getOwnerDocument().createElement("param");
			parent.appendChild(param);
			param.setAttribute("name", (String) name);
			if (value == null) {
				param.setAttribute("type", "null");
			} else if (value instanceof Date) {
				param.setAttribute("type", "Date");
				param.setTextContent(String.valueOf(((Date) value).getTime()));
			} else {
				// Only java.lang classes keep their type name: a BigDecimal 1.5 is written as
				// String "1.5" and read back as a String, and a java.lang type the reader does not
				// list, such as Short, also comes back as text.
				String type = value.getClass().getName().startsWith("java.lang.") ? value.getClass().getSimpleName() : "String";
				param.setAttribute("type", type);
				param.setTextContent(value.toString());
			}
		}
	}

	private static void readParams(Element parent, SimpleParamObject paramObject) {
		for (Element param : children(parent, "param")) {
			String type = param.getAttribute("type");
			String text = param.getTextContent();
			Object value;
			// Unknown type names fall through to plain text, a malformed number for a numeric type
			// throws NumberFormatException, and any Boolean text other than "true" in some case
			// becomes false.
			if ("null".equals(type)) {
				value = null;
			} else if ("Integer".equals(type)) {
				value = Integer.valueOf(text);
			} else if ("Long".equals(type)) {
				value = Long.valueOf(text);
			} else if ("Float".equals(type)) {
				value = Float.valueOf(text);
			} else if ("Double".equals(type)) {
				value = Double.valueOf(text);
			} else if ("Boolean".equals(type)) {
				value = Boolean.valueOf(text);
			} else if ("Date".equals(type)) {
				value = new Date(Long.parseLong(text));
			} else {
				value = text;
			}
			paramObject.addParam(param.getAttribute("name"), value);
		}
	}

	/**
	 * Same direct-child filter as ServiceParamConfigBuilder.children, but with no null check, so
	 * parent must not be null.
	 */
	private static java.util.List<Element> children(Element parent, String tagName) {
		java.util.List<Element> result = new java.util.ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element && tagName.equals(node.getNodeName())) {
				result.add((Element) node);
			}
		}
		return result;
	}

	private static Document newDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Element parse(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			// Parse failures carry the whole input text in the message.
			throw new IllegalArgumentException("XML解析失败: " + xml, e);
		}
	}

	private static String toXml(Document document) {
		try {
			StringWriter writer = new StringWriter();
			javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// UTF-8 is only declared in the XML header; the result is a Java String, so the actual
			// bytes depend on how the caller encodes it.
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(document), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
