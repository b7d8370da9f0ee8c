/*
 * Draws each tree node as the CheckBoxComponent stored on its UploadListItem, creating the panel the
 * first time it is needed. Every value is cast to FileTreeNode, and a node whose user object is
 * not an UploadListItem gets a null component.
 */
package com.seldator.JavaPowUpload;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

/**
 * TreeCellRenderer
 */
public final class TreeCellRenderer2 implements TreeCellRenderer {

  private String managerKey;

  protected TreeCellRenderer2(String managerKey) {
    this.managerKey = managerKey;
  }

  public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected,
                                                      boolean expanded, boolean isLeaf, int row, boolean hasFocus) {
    Component c = null;
    FileTreeNode node = (FileTreeNode) value;
    Object obj = node.getUserObject();

    if (obj instanceof UploadListItem) {
      UploadListItem curItem = (UploadListItem) obj;
      // getPanel builds the row panel the first time and returns the same panel afterwards.
      c = curItem.getPanel();
    }

    return c;
  }
}
