/*
 * A mutable menu item for a tree of menus: id, name, type and url, plus an ordered list of child
 * items built with addChild.
 */
package com.obdenix.spirit.web.right;

import java.util.ArrayList;
import java.util.List;

/**
 * 有权限的菜单项；type 1：内部菜单，2：外部菜单
 */
public class MenuBean {
	private String id;
	private String name;
	private String type;
	private String url;
	/**
	 * Starts empty and is never reassigned; getChildren returns this same list, so callers who add
	 * to it change the bean.
	 */
	private List<MenuBean> children = new ArrayList<MenuBean>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public List<MenuBean> getChildren() {
		return children;
	}

	public void addChild(MenuBean child) {
		children.add(child);
	}
}
