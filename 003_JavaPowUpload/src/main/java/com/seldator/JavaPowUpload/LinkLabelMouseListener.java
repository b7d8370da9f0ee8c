/*
 * Gives a LinkLabel its link behaviour: hovering swaps colors and the cursor, and a click marks
 * the link visited and acts on its link type. A "url" link asks the Manager to open the target in
 * a new window. Other types with an attached item switch the Manager's tab pane and reveal the
 * item's parent node in the item tree. Every action looks up the Manager by the label's id.
 */
package com.seldator.JavaPowUpload;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * LinkLabel mouse event listener.
 */
class LinkLabelMouseListener implements MouseListener {
    final LinkLabel link;

    LinkLabelMouseListener(LinkLabel link) {
        this.link = link;
    }

    public void mouseClicked(MouseEvent e) {

        link.setForeground(link.visitedColor);
        link.currentColor = link.visitedColor;

        if (link.linkType.equalsIgnoreCase("url")) {
            Manager.getInstance(link.id).showDocument(link.target, "_blank");
        }

        // "list" selects tab 0 and "table" selects tab 1, but only if that tab exists and an item is
        // attached.
        if (link.linkType.equalsIgnoreCase("list") && link.item != null && Manager.getInstance(link.id).getTabs().getTabCount() > 0) {
            Manager.getInstance(link.id).getTabs().setSelectedIndex(0);
        }
        if (link.linkType.equalsIgnoreCase("table") && link.item != null && Manager.getInstance(link.id).getTabs().getTabCount() > 1) {
            Manager.getInstance(link.id).getTabs().setSelectedIndex(1);
        }

        // For any type other than "url" with an item, the node is searched from the tree root. The
        // item is flagged selected, and its parent shown, only when a node with a parent is found.
        if (!link.linkType.equalsIgnoreCase("url") && link.item != null) {
            TreeItemNode treeitem = Manager.getInstance(link.id).getItemTree().findNode(Manager.getInstance(link.id).getItemTree().getRoot(), link.item);
            if (treeitem != null && treeitem.getParent() != null) {
                link.item.selected = true;
                Manager.getInstance(link.id).getItemTree().showNode((TreeItemNode) treeitem.getParent(), Manager.getInstance(link.id).getItemTree().getView());

            }
        }
    }

    public void mouseReleased(MouseEvent e) {
    }

    /**
     * Setting currentColor on press means that leaving after a press without a click still shows
     * the visited color.
     */
    public void mousePressed(MouseEvent e) {
        link.currentColor = link.visitedColor;
    }

    public void mouseEntered(MouseEvent e) {
        link.setForeground(link.hoverColor);
        link.setBackground(link.hoverBackground);
        link.getCursor();
        link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    /**
     * Restores currentColor rather than linkColor, so a clicked link keeps its visited look.
     */
    public void mouseExited(MouseEvent e) {
        link.setForeground(link.currentColor);
        link.setBackground(link.normalBackground);
        link.getCursor();
        link.setCursor(Cursor.getDefaultCursor());
    }
}
