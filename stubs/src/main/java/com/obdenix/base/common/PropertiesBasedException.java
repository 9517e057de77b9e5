// Stand-in for the maker's base library (com.obdenix.base.common): written from this project's callers.
package com.obdenix.base.common;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * BaseException whose text is read from the properties file the subclass names, under its error
 * code, and formatted with the message parameters. The full code is module + submodule + error code.
 */
public abstract class PropertiesBasedException extends BaseException {

	public PropertiesBasedException(String errorCode) {
		super(errorCode);
	}

	public PropertiesBasedException(String errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public PropertiesBasedException(String errorCode, Object[] errorMsgParams) {
		super(errorCode, errorMsgParams);
	}

	public PropertiesBasedException(String errorCode, Throwable cause, Object[] errorMsgParams) {
		super(errorCode, cause, errorMsgParams);
	}

	/** Class path of the properties file holding the texts, by error code. */
	public abstract String getPropertieFile();

	public abstract String getModuleCode();

	public abstract String getSubModuleCode();

	public String getFullErrorCode() {
		return getModuleCode() + getSubModuleCode() + getErrorCode();
	}

	@Override
	public String getErrorMsg() {
		String text = null;
		Properties texts = new Properties();
		try (InputStream in = getClass().getClassLoader().getResourceAsStream(getPropertieFile())) {
			if (in != null) {
				texts.load(new java.io.InputStreamReader(in, "UTF-8"));
				text = texts.getProperty(getErrorCode());
			}
		} catch (Exception e) {
			text = null;
		}
		if (text == null) {
			return getFullErrorCode();
		}
		return getErrorMsgParams() == null ? text : MessageFormat.format(text, getErrorMsgParams());
	}

	@Override
	public String getMessage() {
		return "[" + getFullErrorCode() + "] " + getErrorMsg();
	}
}
