/*
 * Gives a LinkLabel link behaviour: hover colours and a hand cursor on enter, and the stored
 * colours and default cursor on exit. On click it opens the label's URL in a new window, or, for
 * labels that carry an upload item, switches the details tab and selects the item's parent node in
 * the list area. All state lives on the label; the listener keeps only the reference.
 */
package com.seldator.JavaPowUpload;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * Refresh look of the link labels, when user enters and leaves a label.
 *
 */
final class LinkMouseListener implements MouseListener
{
    // private variables
    private LinkLabel label;

    /**
     * Constructor.
     */
    LinkMouseListener(LinkLabel label)
    {
        this.label = label;
    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseClicked (java.awt.event.MouseEvent)
     */
    public void mouseClicked(MouseEvent e)
    {
        // ensure, that the color looks correctly
        this.label.setForeground(this.label.textColor);
        // Resetting normalForeground means mouseExited, which restores normalForeground, brings
        // back textColor rather than an earlier colour.
        this.label.normalForeground = this.label.textColor;

        // url label was clicked
        if(this.label.linkType.equalsIgnoreCase("url"))
        {
            // The "_blank" target opens the URL in a new window.
            Manager.getInstance(this.label.managerKey).showDocumentInTarget(this.label.targetUrl, "_blank");
        }

        // action label with UploadListItem reference was clicked
        if(this.label.linkType.equalsIgnoreCase("list") && (this.label.item != null) &&
                (Manager.getInstance(this.label.managerKey).getTabsPanel().getTabCount() > 0))
        {
            // Link type "list" selects the first details tab and "table" the second, and only
            // when the label has an item and the chosen tab exists.
            Manager.getInstance(this.label.managerKey).getTabsPanel().setSelectedIndex(0);
        }
        if(this.label.linkType.equalsIgnoreCase("table") && (this.label.item != null) &&
                (Manager.getInstance(this.label.managerKey).getTabsPanel().getTabCount() > 1))
        {
            Manager.getInstance(this.label.managerKey).getTabsPanel().setSelectedIndex(1);
        }

        // action label has UploadItem reference
        FileTreeNode node;

        // node is assigned inside the condition; the branch runs only for non-url labels whose
        // item is found under the list area's root and whose node has a parent.
        if(!this.label.linkType.equalsIgnoreCase("url") && (this.label.item != null) &&
                ((node = Manager.getInstance(this.label.managerKey).getFileListPanel().findNodeByItem(Manager.getInstance(this.label.managerKey).getFileListPanel().getRootNode(), this.label.item)) != null) &&
                (node.getParent() != null))
        {
            // The item is flagged as selected before its parent node is selected, passing along
            // the list area's current view name.
            this.label.item.highlighted = true;
            Manager.getInstance(this.label.managerKey).getFileListPanel().selectNode((FileTreeNode)node.getParent(), Manager.getInstance(this.label.managerKey).getFileListPanel().getViewName());
        }
    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseReleased (java.awt.event.MouseEvent)
     */
    public void mouseReleased(MouseEvent e)
    {

    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mousePressed (java.awt.event.MouseEvent)
     */
    public void mousePressed(MouseEvent e)
    {
        // reset normal color
        this.label.normalForeground = this.label.textColor;
    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseExited (java.awt.event.MouseEvent)
     */
    public void mouseExited(MouseEvent e)
    {
        // switch back
        this.label.setForeground(this.label.normalForeground);
        // Restores the colours saved on the label; normalForeground may have been reset to
        // textColor by a press or click.
        this.label.setBackground(this.label.backgroundColor);
        this.label.getCursor();
        this.label.setCursor(Cursor.getDefaultCursor());
    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseEntered (java.awt.event.MouseEvent)
     */
    public void mouseEntered(MouseEvent e)
    {
        // ensure, that the color is set to the hover color now
        this.label.setForeground(this.label.hoverColor);
        // Hover colours and the hand cursor stay until mouseExited undoes them.
        this.label.setBackground(this.label.hoverBackground);
        this.label.getCursor();
        this.label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
}
