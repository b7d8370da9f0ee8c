/*
 * Edits an upload list item's description in place inside the instance's list tree. A left
 * double-click on an item whose length-checked flag is set makes the cell editable. The editor
 * then builds the item's FileRowPanel if it has none, focuses the description field, clears the
 * configured default text and selects everything. The text is read back through
 * getCellEditorValue, and cancelling restores the default text if the field was left empty. The
 * last item handed to getTreeCellEditorComponent is kept, so the later calls act on that item.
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

final class ItemTreeCellEditor implements TreeCellEditor {
  /**
   * Listeners
   */
  private Vector listeners = new Vector();

  private String instanceId = null;

  /**
   * The edited UploadListItem
   */
  private UploadListItem editingItem;

  /**
   * Creates the editor
   * 
   * @param instanceId
   *          The instance whose list area is edited
   */
  public ItemTreeCellEditor(String instanceId) {
    this.instanceId = instanceId;
  }

  public final Component getTreeCellEditorComponent(JTree tree, Object value, boolean selected,
      boolean expanded, boolean leaf, int row) {
    CheckTreeNode node = (CheckTreeNode) value;
    Object item = node.getUserObject();
    if (item instanceof UploadListItem) {
      editingItem = (UploadListItem) item;
      // The row panel is created once per item and then reused. The length-checked flag becomes
      // the isFile argument, and the third argument is true only for entries of type "download".
      if (!editingItem.hasRow()) {
        if (editingItem.getEntry().getType().equals("download")) {
          boolean isFile = editingItem.isLengthChecked();
          editingItem.toString();
          editingItem.setRow(new FileRowPanel(instanceId, isFile, true,
              editingItem.statusText, editingItem));
        } else {
          boolean isFile = editingItem.isLengthChecked();
          editingItem.toString();
          editingItem.setRow(new FileRowPanel(instanceId, isFile, false,
              editingItem.statusText, editingItem));
        }
      }
      FileRowPanel row1 = editingItem.getRow();
      row1.getDescriptionField().requestFocus();
      row1.getDescriptionField().requestFocusInWindow();
      // Placeholder text is cleared so typing starts from an empty field. cancelCellEditing puts
      // it back if the field is still empty.
      if (row1.getDescriptionField().getText().equals(
          Manager.getInstance(instanceId).getParam("Common.ListArea.Row.File.Description.DefaultText"))) {
        row1.getDescriptionField().setText("");
      }
      // Selecting all makes typing replace any existing description.
      row1.getDescriptionField().selectAll();
      row1.getDescriptionField().updateUI();
      return row1;
    }
    // Nodes whose user object is not an UploadListItem get no editor component.
    return null;
  }

  public final boolean isCellEditable(EventObject evt) {
    if (evt instanceof MouseEvent) {
      MouseEvent mouseEvt = (MouseEvent) evt;
      // Only mouse events from this instance's list tree qualify. Keyboard events, events from
      // other components and clicks outside a node never start editing.
      if (mouseEvt.getSource().equals(Manager.getInstance(instanceId).getListArea().getTree())) {
        TreePath clickPath = Manager.getInstance(instanceId).getListArea().getTree().getPathForLocation(
            mouseEvt.getX(), mouseEvt.getY());
        if (clickPath != null) {
          if (clickPath.getLastPathComponent() instanceof CheckTreeNode) {
            // It must be exactly a double-click with the left button, and the item must pass the
            // same length check that decides isFile when its row is built.
            if (mouseEvt.getClickCount() == 2 && mouseEvt.getButton() == MouseEvent.BUTTON1) {
              CheckTreeNode node = (CheckTreeNode) clickPath.getLastPathComponent();
              UploadListItem item2 = (UploadListItem) node.getUserObject();
              if (item2.isLengthChecked()) {
                return true;
              }
            }
          }
        }
      }
    }

    return false;
  }

  /**
   * Returns the text of the description field being edited
   * 
   * @return The item new value
   */
  public final Object getCellEditorValue() {
    if (editingItem != null) {
      // The value is the live text of the row's description field, not a copy taken when editing
      // began.
      return ((FileRowPanel) editingItem.getRow()).getDescriptionField().getText();
    }
    return null;
  }

  /**
   * @see javax.swing.CellEditor#shouldSelectCell(java.util.EventObject)
   */
  public final boolean shouldSelectCell(EventObject evt) {
    return true;
  }

  /**
   * @see javax.swing.CellEditor#stopCellEditing()
   */
  public final boolean stopCellEditing() {
    // Stopping always succeeds, because the text already lives in the description field.
    return true;
  }

  /**
   * @see javax.swing.CellEditor#cancelCellEditing()
   */
  public final void cancelCellEditing() {
    if (((FileRowPanel) editingItem.getRow()).getDescriptionField().getText().equals("")) {
      ((FileRowPanel) editingItem.getRow()).getDescriptionField().setText(
          Manager.getInstance(instanceId).getParam("Common.ListArea.Row.File.Description.DefaultText"));
    }
  }

  /**
   * @see javax.swing.CellEditor#addCellEditorListener(javax.swing.event.CellEditorListener)
   */
  public final void addCellEditorListener(CellEditorListener l) {
    listeners.addElement(l);
  }

  /**
   * @see javax.swing.CellEditor#removeCellEditorListener(javax.swing.event.CellEditorListener)
   */
  public final void removeCellEditorListener(CellEditorListener l) {
    listeners.removeElement(l);
  }
}
