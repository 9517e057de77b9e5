// Stand-in for the maker's web control library (com.obdenix.spirit.webcontrol): written from this project's callers.
package com.obdenix.spirit.webcontrol.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of a tree: its id, the HTML shown, an icon class, whether it can be expanded
 * (its children are asked for through genChildren) and the children already known.
 */
public class TreeNode {
	private String id;
	private String text;
	private String icon;
	private boolean genChildren;
	private List<TreeNode> children = new ArrayList<TreeNode>();

	public TreeNode(String id, String text) {
		this.id = id;
		this.text = text;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public boolean isGenChildren() {
		return genChildren;
	}

	public void setGenChildren(boolean genChildren) {
		this.genChildren = genChildren;
	}

	public List<TreeNode> getChildren() {
		return children;
	}

	public void setChildren(List<TreeNode> children) {
		this.children = children;
	}

	public void addChildren(TreeNode child) {
		children.add(child);
	}
}
