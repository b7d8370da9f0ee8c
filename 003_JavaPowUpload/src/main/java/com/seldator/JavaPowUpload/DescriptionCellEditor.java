/*
 * Lets a user edit a file's description inline in the list tree. isCellEditable allows editing
 * only for a mouse event on the list tree, with descriptions visible, enough left-button clicks
 * and an editable FileItem under the pointer. getTreeCellEditorComponent then builds or reuses the
 * item's FileRowPanel, clears the placeholder text and selects the field. getCellEditorValue
 * returns that field's text, and cancelCellEditing puts the placeholder back if the field was left
 * empty. The item being edited is kept in currentItem between these calls.
 */
package com.seldator.JavaPowUpload;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;

/**
 * Cell editor for descriptions of the files
 */
class DescriptionCellEditor implements TreeCellEditor
{

    Vector listeners = new Vector();
    String managerId = null;
    /**
     * Set by getTreeCellEditorComponent; until the first edit starts it is null, and
     * getCellEditorValue then returns null.
     */
    FileItem currentItem;
    Manager manager;

    public DescriptionCellEditor(String managerId) {
        this.managerId = managerId;
        manager = Manager.getInstance(this.managerId);
    }

    public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
        TreeItemNode node = (TreeItemNode)value;
        Object userObj = (Object)node.getUserObject();

        if (userObj instanceof FileItem) {
            FileItem item = (FileItem)userObj;
            currentItem = item;
            // A panel is created once per item and reused afterwards; the fourth argument is true
            // only when the item's status name is "download".
            if(!item.hasPanel()) {
                if (item.getStatus().getName().equals("download")) {
                    item.setPanel(new FileRowPanel(managerId, item.isEditable(), item.asString(), true, item.info, item));
                } else {
                    item.setPanel(new FileRowPanel(managerId, item.isEditable(), item.asString(), false, item.info, item));
                }
            }
            FileRowPanel panel = item.getPanel();
            panel.getDescriptionField().requestFocus();
            panel.getDescriptionField().requestFocusInWindow();
            // The default description text is only a placeholder, so it is cleared before editing;
            // cancelCellEditing restores it if the field is still empty.
            if (panel.getDescriptionField().getText().equals(manager.getParam("Common.ListArea.Row.File.Description.DefaultText"))) {
                panel.getDescriptionField().setText("");
            }
            panel.getDescriptionField().selectAll();
            panel.getDescriptionField().updateUI();

            return panel;
        }
        // Nodes whose user object is not a FileItem get no editor component.
        return null;
    }

    public Object getCellEditorValue() {
      if (currentItem != null) {
         return currentItem.getPanel().getDescriptionField().getText();
      }
       return null;
    }

    public boolean isCellEditable(EventObject evt) {
        if (evt instanceof MouseEvent) {
            MouseEvent e = (MouseEvent) evt;
            if (e.getSource().equals(manager.getListArea().getTree() ) && manager.getParamBool("Common.ListArea.Row.File.Description.Visible")) {
                TreePath path = manager.getListArea().getTree().getPathForLocation(e.getX(), e.getY());
                if(path != null && path.getLastPathComponent() instanceof TreeItemNode) {
                    TreeItemNode fnode = (TreeItemNode)path.getLastPathComponent();
                    // Example: with ClicksToActivate set to 2, a single left click returns false
                    // and a double left click on an editable FileItem returns true; non-mouse
                    // events always return false.
                    if ((e.getClickCount() >= manager.getParamLong("Common.ListArea.Row.File.Description.ClicksToActivate")) &&
                         e.getButton() == MouseEvent.BUTTON1 && fnode.getUserObject() instanceof FileItem &&
                         ((FileItem)fnode.getUserObject()).isEditable()) {
                        return true;
                    }
                }
            }
         }

        return false;
    }

    public boolean shouldSelectCell(EventObject evt) {
        return true;
    }

    public boolean stopCellEditing() {
        return true;
    }

    public void cancelCellEditing() {
        if (currentItem.getPanel().getDescriptionField().getText().equals("")) {
            currentItem.getPanel().getDescriptionField().setText(manager.getParam("Common.ListArea.Row.File.Description.DefaultText"));
        }
    }

    public void addCellEditorListener(CellEditorListener l) {
        listeners.addElement(l);
    }

    public void removeCellEditorListener(CellEditorListener l) {
        listeners.removeElement(l);
    }


}
