/*
 * Renders tree nodes with the default label and then swaps the icon: a File gets AppUtils' icon
 * for that file, and the root-name string gets the look-and-feel directory icon.
 */
package com.seldator.JavaPowUpload;

import java.awt.Component;
import java.io.File;

import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * file tree render
 *
 */
public class FileTreeCellRenderer extends DefaultTreeCellRenderer {
  private static final long serialVersionUID = -8630778691874111587L;

  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
      boolean expanded, boolean leaf, int row, boolean headSelected) {
    // false is passed as hasFocus, so the focus border is never drawn.
    super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, false);       
    
    
    if(value instanceof File) {
      setIcon(AppUtils.getFileIcon((File)value));
    }
    
    if(value instanceof String) {
      setIcon(UIManager.getIcon("FileView.directoryIcon"));
    }
    
    return this;
  } 
  
}
