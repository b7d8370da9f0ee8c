package com.seldator.JavaPowUpload;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;

/**
 * Guard for tree branching. Vetoes collapsing of nodes whose item is a container.
 **/
public class TreeExpandGuard implements TreeWillExpandListener {

	private JTree tree;

	public TreeExpandGuard(JTree tree) {
		this.tree = tree;
	}

	public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
		if (!canExpand(event)) {
			Logger.debug("Tree expand cancelled");
			throw new ExpandVetoException(event);
		}
	}

	public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
		if (!canCollapse(event)) {
			Logger.debug("Tree collapse cancelled");
			throw new ExpandVetoException(event);
		}
	}

	// Specify whether a node can be expanded. Always returns true.
	public boolean canExpand(TreeExpansionEvent event) {
		return true;
	}

	// Specify whether a node can be collapsed. Nodes holding a container item
	// or no item stay expanded.
	public boolean canCollapse(TreeExpansionEvent event) {
		FileTreeNode node = null;
		if (event.getPath() != null) {
			node = (FileTreeNode) event.getPath().getLastPathComponent();
		}
		// node is dereferenced before the null check below, so a null path throws
		// NullPointerException.
		UploadListItem item = (UploadListItem) node.getUserObject();
		// Only nodes whose item is present and not a container may collapse.
		return (node == null) ? true : (item!=null&&!item.isContainer());
	}
}
