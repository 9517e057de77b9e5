// Stand-in for the maker's web control library (com.obdenix.spirit.webcontrol): written from this project's callers.
package com.obdenix.spirit.webcontrol.tree;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * A tree's data source: genTree fills the first level under the given node, genChildren the
 * children of an expanded node.
 */
public interface ITreeAware {
	void genTree(TreeNode treeNode, Map<String, String> params, HttpServletRequest request) throws Exception;

	void genChildren(TreeNode treeNode, Map<String, String> params, HttpServletRequest request) throws Exception;
}
