/*
 * Holds one layout module's id and its optional width and height strings.
 */
package com.obdenix.spirit.web.webmodule;

/**
 * 用户布局中的一个模块：模块ID及可选的宽、高（如"50%"、"200px"）
 */
public class ModuleInfo {
	/**
	 * The id is fixed at construction; width and height stay null when the one-argument
	 * constructor is used.
	 */
	private String id;
	private String width;
	private String height;

	public ModuleInfo(String id) {
		this.id = id;
	}

	public ModuleInfo(String id, String width, String height) {
		this.id = id;
		this.width = width;
		this.height = height;
	}

	public String getId() {
		return id;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}
}
