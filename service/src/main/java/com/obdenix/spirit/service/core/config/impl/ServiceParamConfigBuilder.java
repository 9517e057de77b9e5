/*
 * Turns param elements of the service XML into IServiceParamConfig objects, then validates and
 * converts runtime values against them. build resolves the type attribute to a ServiceParamType,
 * picks ParamConfig, EnumParamConfig or DictParamConfig, and fills the shared private fields
 * directly. At call time, checkParamValue handles null and notnull, then delegates to the
 * subclass's checkValue. That usually converts through getTargetValueObject, so conversion
 * failures surface as ServiceException 0004.
 */
package com.obdenix.spirit.service.core.config.impl;

import com.obdenix.base.enumsupport.EnumItemContext;
import com.obdenix.base.enumsupport.IEnumItem;
import com.obdenix.spirit.service.core.ServiceException;
import com.obdenix.spirit.service.core.config.IServiceParamConfig;
import com.obdenix.spirit.service.core.config.ServiceConfigException;
import com.obdenix.spirit.service.core.config.ServiceParamType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 由服务配置文件的param元素构建参数配置.
 * 属性: name, type(ServiceParamType名称), info(基本类型名,如String、Integer), notnull, comment, key, body;
 * ENUM: enum(枚举类名), inttype; DICT: item(key, value)子元素.
 */
public class ServiceParamConfigBuilder {

	/**
	 * 构建element下直接的param子元素，element为null时返回空数组.
	 */
	public static IServiceParamConfig[] buildParams(Element element) {
		List<IServiceParamConfig> result = new ArrayList<IServiceParamConfig>();
		for (Element param : children(element, "param")) {
			result.add(build(param));
		}
		return result.toArray(new IServiceParamConfig[result.size()]);
	}

	/**
	 * 构建一个参数配置.
	 */
	public static IServiceParamConfig build(Element param) {
		String name = param.getAttribute("name").trim();
		String typeName = param.getAttribute("type").trim();
		// An empty type defaults to PRIMITIVE_OBJECT; a name for which the lookup yields null is
		// reported as error 0013, as is an empty name.
		ServiceParamType type = typeName.length() == 0 ? ServiceParamType.PRIMITIVE_OBJECT
				: EnumItemContext.getInstance().getEnumItem(ServiceParamType.class, typeName);
		if (name.length() == 0 || type == null) {
			throw new ServiceConfigException("0013", new Object[] { name, typeName });
		}
		ParamConfig config;
		if (type == ServiceParamType.ENUM) {
			String inttype = param.getAttribute("inttype").trim();
			// inttype defaults to true when absent; otherwise only a value that parses as true
			// keeps it, so inttype="yes" means false.
			config = new EnumParamConfig(param.getAttribute("enum").trim(), inttype.length() == 0 || Boolean.parseBoolean(inttype));
		} else if (type == ServiceParamType.DICT) {
			Map<String, String> items = new LinkedHashMap<String, String>();
			for (Element item : children(param, "item")) {
				// Items keep document order; a repeated key keeps its first position but takes the
				// later value.
				items.put(item.getAttribute("key"), item.getAttribute("value"));
			}
			config = new DictParamConfig(items);
		} else {
			config = new ParamConfig();
		}
		config.paramName = name;
		config.paramType = type;
		config.info = param.getAttribute("info").trim();
		config.comment = param.getAttribute("comment");
		// parseBoolean is false for a missing or non-true attribute, so notnull, key and body all
		// default to false.
		config.notNull = Boolean.parseBoolean(param.getAttribute("notnull").trim());
		config.keyFlag = Boolean.parseBoolean(param.getAttribute("key").trim());
		config.bodyFlag = Boolean.parseBoolean(param.getAttribute("body").trim());
		return config;
	}

	/**
	 * element下直接的同名子元素.
	 */
	public static List<Element> children(Element element, String tagName) {
		List<Element> result = new ArrayList<Element>();
		if (element != null) {
			NodeList nodes = element.getChildNodes();
			// Only direct children are matched, by exact node name; text, comments and deeper
			// descendants are skipped.
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node instanceof Element && tagName.equals(node.getNodeName())) {
					result.add((Element) node);
				}
			}
		}
		return result;
	}

	/**
	 * 基本参数配置: info 以 String、Integer、Long、Float、Double、Boolean 开头时按该类型检查及转换.
	 */
	public static class ParamConfig implements IServiceParamConfig {
		private static final long serialVersionUID = 1L;

		private String paramName;
		private ServiceParamType paramType;
		private String info;
		private String comment;
		private boolean notNull;
		private boolean keyFlag;
		private boolean bodyFlag;

		public boolean isNotNull() {
			return notNull;
		}

		public String getParamName() {
			return paramName;
		}

		public ServiceParamType getParamType() {
			return paramType;
		}

		public String getInfo() {
			return info;
		}

		public String getComment() {
			return comment;
		}

		public boolean isKeyFlag() {
			return keyFlag;
		}

		public boolean isBodyFlag() {
			return bodyFlag;
		}

		/**
		 * Null passes unless notnull is set (error 0003). Other values go through checkValue: a
		 * ServiceException is rethrown unchanged, and any other RuntimeException, such as
		 * NumberFormatException for "abc" with info Integer, becomes error 0004 with the name,
		 * info and value.
		 */
		public void checkParamValue(Object value) throws ServiceException {
			if (value == null) {
				if (notNull) {
					throw new ServiceException("0003", new Object[] { paramName });
				}
				return;
			}
			try {
				checkValue(value);
			} catch (ServiceException e) {
				throw e;
			} catch (RuntimeException e) {
				throw new ServiceException("0004", e, new Object[] { paramName, info, value });
			}
		}

		/**
		 * 检查非空值，不合法时抛出异常.
		 */
		protected void checkValue(Object value) {
			getTargetValueObject(value);
		}

		/**
		 * 按info所述基本类型转换，其他类型原样返回.
		 */
		public Object getTargetValueObject(Object value) {
			// Only PRIMITIVE_OBJECT and DICT convert here; BEAN_OBJECT, LIST_OBJECT and ENUM
			// values come back unchanged unless a subclass overrides this.
			if (value == null || paramType != ServiceParamType.PRIMITIVE_OBJECT && paramType != ServiceParamType.DICT) {
				return value;
			}
			// The type is the leading run of letters in info, matched ignoring case: info
			// "Integer(10)" gives "Integer", and " 12 " then converts to 12. An empty or unmatched
			// type returns the value as is.
			String type = info == null ? "" : info.split("[^A-Za-z]", 2)[0];
			String text = value.toString().trim();
			if ("String".equalsIgnoreCase(type)) {
				return value.toString();
			} else if ("Integer".equalsIgnoreCase(type) || "int".equalsIgnoreCase(type)) {
				// Numbers are narrowed with intValue, so 3.9 becomes 3 and a Long beyond int range
				// loses its high bits; strings must parse exactly after trimming.
				return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(text);
			} else if ("Long".equalsIgnoreCase(type)) {
				return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(text);
			} else if ("Float".equalsIgnoreCase(type)) {
				return value instanceof Number ? Float.valueOf(((Number) value).floatValue()) : Float.valueOf(text);
			} else if ("Double".equalsIgnoreCase(type)) {
				return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : Double.valueOf(text);
			} else if ("Boolean".equalsIgnoreCase(type)) {
				if (value instanceof Boolean) {
					return value;
				}
				// From text, only "true" or "false" in any case are accepted; anything else
				// throws, which checkParamValue reports as 0004.
				if (!"true".equalsIgnoreCase(text) && !"false".equalsIgnoreCase(text)) {
					throw new IllegalArgumentException(text);
				}
				return Boolean.valueOf(text);
			}
			return value;
		}

		public String convertTargetValueToString(Object sourceValue) {
			return sourceValue == null ? null : sourceValue.toString();
		}
	}

	/**
	 * 枚举参数配置: 值为枚举项的整数值(inttype)或名称.
	 */
	public static class EnumParamConfig extends ParamConfig {
		private static final long serialVersionUID = 1L;

		private String enumName;
		private boolean intType;

		public EnumParamConfig(String enumName, boolean intType) {
			this.enumName = enumName;
			this.intType = intType;
		}

		public String getEnumName() {
			return enumName;
		}

		public boolean isIntType() {
			return intType;
		}

		@Override
		protected void checkValue(Object value) {
			// With intType, the value must convert to an Integer (for example "2" to 2) and the
			// item is looked up by number; otherwise it is looked up by its string form. A missing
			// item throws IllegalArgumentException, reported as 0004.
			Object target = getTargetValueObject(value);
			IEnumItem item = intType ? EnumItemContext.getInstance().getEnumItem(enumName, ((Integer) target).intValue())
					: EnumItemContext.getInstance().getEnumItem(enumName, (String) target);
			if (item == null) {
				throw new IllegalArgumentException(String.valueOf(value));
			}
		}

		@Override
		public Object getTargetValueObject(Object value) {
			if (value == null) {
				return null;
			}
			if (!intType) {
				return value.toString();
			}
			return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(value.toString().trim());
		}
	}

	/**
	 * 数据字典参数配置: 值为字典项的key，转换为字典项的value.
	 */
	public static class DictParamConfig extends ParamConfig {
		private static final long serialVersionUID = 1L;

		private LinkedHashMap<String, String> items;

		public DictParamConfig(Map<String, String> items) {
			this.items = new LinkedHashMap<String, String>(items);
		}

		@Override
		protected void checkValue(Object value) {
			// Validation checks the raw key, not the mapped value; value is never null here
			// because checkParamValue returns on null first.
			if (!items.containsKey(value.toString())) {
				throw new IllegalArgumentException(String.valueOf(value));
			}
		}

		@Override
		public Object getTargetValueObject(Object value) {
			if (value == null) {
				return null;
			}
			// Maps the key to its dictionary value, then applies the base conversion by info. With
			// item 1→"10" and info Integer, "1" converts to 10; an unknown key maps to null, which
			// the base returns as null.
			return super.getTargetValueObject(items.get(value.toString()));
		}
	}
}
