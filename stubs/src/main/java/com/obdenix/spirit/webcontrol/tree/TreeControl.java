// Stand-in for the maker's web control library (com.obdenix.spirit.webcontrol): written from this project's callers.
package com.obdenix.spirit.webcontrol.tree;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The part the pages call (through DWR, as "TreeControl") to fill a tree: genTree gives the first
 * level, genChildren the children of the node with the given id. The tree class is named by the
 * page and must implement ITreeAware.
 */
public class TreeControl {

	public List<TreeNode> genTree(String className, Map<String, String> params, HttpServletRequest request)
			throws Exception {
		TreeNode root = new TreeNode("", "");
		aware(className).genTree(root, params == null ? new HashMap<String, String>() : params, request);
		return root.getChildren();
	}

	public List<TreeNode> genChildren(String className, String id, Map<String, String> params,
			HttpServletRequest request) throws Exception {
		TreeNode node = new TreeNode(id, "");
		node.setGenChildren(true);
		aware(className).genChildren(node, params == null ? new HashMap<String, String>() : params, request);
		return node.getChildren();
	}

	private ITreeAware aware(String className) throws Exception {
		return (ITreeAware) Class.forName(className, true, Thread.currentThread().getContextClassLoader()).newInstance();
	}
}
