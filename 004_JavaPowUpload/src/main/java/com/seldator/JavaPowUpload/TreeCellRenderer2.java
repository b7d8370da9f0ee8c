/*
 * Draws each tree node as the FileRowPanel stored on its UploadListItem, creating the panel the
 * first time it is needed. Every value is cast to CheckTreeNode, and a node whose user object is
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
    CheckTreeNode node = (CheckTreeNode) value;
    Object obj = node.getUserObject();

    if (obj instanceof UploadListItem) {
      UploadListItem curItem = (UploadListItem) obj;
      // The panel is built only once per item, so later renders return the same panel object;
      // entries of type download pass true as the third argument.
      if (!curItem.hasRow()) {
        if (curItem.getEntry().getType().equals("download")) {
          boolean lengthChecked = curItem.isLengthChecked();
          curItem.toString();
          curItem.setRow(new FileRowPanel(managerKey, lengthChecked, true, curItem.statusText, curItem));
        } else {
          boolean lengthChecked = curItem.isLengthChecked();
          curItem.toString();
          curItem.setRow(new FileRowPanel(managerKey, lengthChecked, false, curItem.statusText, curItem));
        }
      }
      c = curItem.getRow();
    }

    return c;
  }
}
