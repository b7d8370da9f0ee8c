/*
 * Shows the tree pane's popup menu on the platform popup trigger, checked on both press and
 * release because platforms raise it on different events.
 */
package com.seldator.JavaPowUpload;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTree;

class PopupMouseListener extends MouseAdapter {
  final FileTreePane owner;
  
  PopupMouseListener(FileTreePane owner) {
    this.owner=owner;
  }

  public void mousePressed(MouseEvent e) {
    handlePopup(e); 
  }

  public void mouseReleased(MouseEvent e) {
    handlePopup(e); 
  }

  private void handlePopup(MouseEvent e) {
    if (e.isPopupTrigger()) {
      if(e.getSource() instanceof JTree) {
        JTree sourceTree=(JTree)e.getSource();
        owner.lastPopupPath=sourceTree.getPathForLocation(e.getX(),e.getY());
        // Only CachedFile rows get the menu, so the root-name row is ignored. A click inside the
        // current selection keeps it, so every selected node is added; a click outside replaces
        // the selection with the clicked row.
        if(owner.lastPopupPath!=null && owner.lastPopupPath.getLastPathComponent() instanceof CachedFile) {
                   
          boolean selectionDefined=false;
          if(owner.tree.getSelectionPaths()!=null) {
            for(int i=0;i<owner.tree.getSelectionPaths().length;i++) {
              if(owner.tree.getSelectionPaths()[i].equals(owner.lastPopupPath)) {
                selectionDefined=true;
              }
            }
          }
          if(!selectionDefined)owner.tree.setSelectionPath(owner.lastPopupPath);        
          owner.popupMenu.show(e.getComponent(),
                         e.getX(), e.getY());          
        }
      }
    }
  }
}
