/*
 * A mouse listener for the tree that toggles a node's check state when a left click lands inside
 * the checkbox in that node's row panel. It then repaints the tree and the details view that is
 * showing. A click elsewhere on the row only resets the node's expanded flag.
 */
package com.seldator.JavaPowUpload;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * TreeCheckBox
 */
final class TreeCheckBox extends JCheckBox implements MouseListener {

	private static final long serialVersionUID = 3689631406360048953L;

	private JTree tree;

  private String managerKey;

  protected TreeCheckBox(String managerKey, JTree tree) {
    this.managerKey = managerKey;
    this.tree = tree;
  }


  public final void mouseClicked(MouseEvent e) {
    // Only events whose source is the tree itself are handled, so this listener has effect only
    // when registered on that tree.
    if (e.getSource().equals(tree)) {
      TreePath tp = tree.getPathForLocation(e.getX(), e.getY());
      if (tp != null) {
        if (tp.getLastPathComponent() instanceof FileTreeNode) {
          FileTreeNode node = (FileTreeNode) tp.getLastPathComponent();
          node.setModified(false);
          // The condition reduces to UploadMode or Download.AllowCheckFiles: checking is always
          // allowed when uploading, and when downloading only if that parameter is set.
          if ((Manager.getInstance(managerKey).getParamBool("Common.UploadMode") || (!Manager.getInstance(managerKey)
                  .getParamBool("Common.UploadMode") && Manager.getInstance(managerKey).getParamBool("Download.AllowCheckFiles")))) {
            if (e.getButton() == MouseEvent.BUTTON1) {
              int x = tree.getPathBounds(tp).x;
              int y = tree.getPathBounds(tp).y;
              // The click is turned into coordinates relative to the row, which is how the
              // checkbox's own bounds are expressed. For example, row bounds at (20, 40) and a
              // click at (25, 48) give (5, 8), which falls inside a 16 by 16 checkbox at (0, 0).
              int relativeX = e.getX() - x;
              int relativeY = e.getY() - y;
              UploadListItem curItem = (UploadListItem) node.getUserObject();
              Rectangle r = new Rectangle(curItem.getPanel().getCheckBox().getX(),
                              curItem.getPanel().getCheckBox().getY(),
                              curItem.getPanel().getCheckBox().getWidth(),
                              curItem.getPanel().getCheckBox().getHeight());
              node.setModified(false);
              if (r.contains(relativeX, relativeY)) {
                // Each click event toggles the check, so a double click (click counts 1 and then
                // 2) toggles twice and leaves the expanded flag false.
                if (e.getClickCount() == 1) {
                  node.setModified(true);
                }

                node.applyCheckState(managerKey, !node.isChecked(), false);
              }
              // If the selected tab's title matches Common.DetailsArea.Thumbnails.TabName,
              // ignoring case, the thumbnail list is repainted; otherwise the detail table is.
              // With no tabs, the thumbnail list is repainted, and each view is skipped if it is
              // null.
              if (Manager.getInstance(managerKey).getTabsPanel() != null) {
                if (Manager.getInstance(managerKey).getTabsPanel()
                    .getTitleAt(Manager.getInstance(managerKey).getTabsPanel().getSelectedIndex())
                    .equalsIgnoreCase(
                        Manager.getInstance(managerKey).getParam("Common.DetailsArea.Thumbnails.TabName"))) {
                  if (Manager.getInstance(managerKey).getList() != null) {
                    Manager.getInstance(managerKey).getList().repaint();
                  }
                } else {
                  if (Manager.getInstance(managerKey).getDetailsTable() != null) {
                    Manager.getInstance(managerKey).getDetailsTable().repaint();
                  }
                }
              } else {
                if (Manager.getInstance(managerKey).getList() != null) {
                  Manager.getInstance(managerKey).getList().repaint();
                }
              }
              tree.repaint();
            }
          }
        }
      }
    }
  }

  /**
   * The other mouse callbacks do nothing, so only clicks have an effect.
   */
  public final void mouseExited(MouseEvent e) {

  }

  public final void mouseEntered(MouseEvent e) {

  }

  public final void mouseReleased(MouseEvent e) {

  }

  public final void mousePressed(MouseEvent e) {

  }

}
