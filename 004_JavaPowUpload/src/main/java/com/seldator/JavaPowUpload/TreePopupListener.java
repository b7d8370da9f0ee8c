/*
 * Opens the folder tree's popup menu when the platform's popup gesture lands on a ThumbFile node.
 * The clicked path is saved in owner.lastPath for the menu actions.
 */
package com.seldator.JavaPowUpload;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTree;

final class TreePopupListener extends MouseAdapter {
    private FolderTreePane owner;

    TreePopupListener(FolderTreePane folderTreePane) {
        super();
        owner = folderTreePane;
    }

    @Override
    public final void mousePressed(MouseEvent e) {
        // Both press and release are handled because platforms differ in which one reports the
        // popup trigger.
        handle(e);
    }

    @Override
    public final void mouseReleased(MouseEvent e) {
        handle(e);
    }

    private void handle(MouseEvent e) {
        if(e.isPopupTrigger() && e.getSource() instanceof JTree) {
            // Saved even when null, which replaces the previous path.
            owner.lastPath = ((JTree)e.getSource()).getPathForLocation(e.getX(), e.getY());
            if(owner.lastPath != null && owner.lastPath.getLastPathComponent() instanceof ThumbFile) {

                boolean contains = false;
                if(owner.tree.getSelectionPaths() != null) {
                    for(int i = 0; i < owner.tree.getSelectionPaths().length; i++) {
                        if(owner.tree.getSelectionPaths()[i].equals(owner.lastPath)) contains = true;
                    }
                }

                // A right-click inside an existing selection keeps it; otherwise the clicked node
                // becomes the only selection.
                if(!contains)
                    owner.tree.setSelectionPath(owner.lastPath);

                owner.popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }
}
