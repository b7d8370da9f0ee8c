/*
 * Handles popup menu commands by reading the name of the clicked JMenuItem and acting on the view
 * the popup was opened from. That view is the sourceKind of the Manager's PopupMouseListener:
 * "tree", "list" (the thumbnail list) or "table" (the details table). The commands are settings,
 * remove, startSelected, check/checkall, uncheck/uncheckall and rename, each in its own if block,
 * so only the block whose name matches runs. List and table entries are mapped back to
 * CheckTreeNode objects of the list area through findNode, and changes are pushed to the tree
 * model, list cells or table rows. Plain ThumbFile entries are instead handed to AddFilesThread or
 * replaced in their model.
 */
package com.seldator.JavaPowUpload;

import com.seldator.JavaPowUpload.dialogs.ProxySettingsDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JMenuItem;

/**
 * This class is implemented to react on clicks on the "remove" and the "check" menu items.
 *
 */
final class CommandListener implements java.awt.event.ActionListener,
                                           java.awt.event.ItemListener
{


    // private fields
    private String managerKey;
    /**
     * Used for direct field access (listArea, detailTable, controlPanel); managerKey is still
     * needed by the dialogs, AddFilesThread and updateCheck, which take the key.
     */
    private Manager manager;

    /**
     * Default constructor.
     *
     * @param manager Reference to the Manager instance
     */
    protected CommandListener(Manager manager, String managerKey)
    {
        this.manager = manager;
        this.managerKey = managerKey;
    }

    /**
     * {@inheritDoc}
     *
     */
    public void actionPerformed(java.awt.event.ActionEvent ae)
    {
        // Defaults to empty, so events from anything other than a JMenuItem match no command name
        // below and do nothing.
        String action = "";

        if (ae.getSource() instanceof JMenuItem)
        {
            action = ((JMenuItem) ae.getSource()).getName();
        }

        // proxy settings menu item was clicked
        if(action.equals("settings"))
        {
            // Opens the proxy settings dialog for this instance, whatever view the popup came
            // from.
            ProxySettingsDialog.show(this.managerKey, null);
        }

        // remove the selected items
        if (action.equals("remove") && this.manager.getListArea() != null)
        {
            // get mouse listener
            if(this.manager.getMouseListener() != null)
            {
                // source was tree
                if(((PopupMouseListener)this.manager.getMouseListener()).sourceKind.equals("tree"))
                {
                    // For the tree the whole root is affected, not only the selected nodes.
                    this.manager.getListArea().setRootChecked(true);
                }

                // source was list
                if(((PopupMouseListener)this.manager.getMouseListener()).sourceKind.equals("list"))
                {
                    // fire stays false until the last pass (i == 0), so only the final
                    // setNodeChecked call is told to fire; with three selected indices the calls
                    // run for i = 2, 1, 0 with fire false, false, true.
                    boolean fire = false;
                    for (int i = this.manager.getThumbnailList().getSelectedIndices().length - 1; i >= 0; i--)
                    {
                        if (i == 0)
                        {
                            fire = true;
                        }

                        // Each selected list element is cast to UploadListItem and resolved to its
                        // node under the root given by getRootNode(true).
                        this.manager.listArea.setNodeChecked(this.manager.listArea.findNode(this.manager.listArea.getRootNode(true), (UploadListItem) this.manager.getThumbnailList().getModel().getElementAt(this.manager.getThumbnailList().getSelectedIndices()[i])), fire);
                    } // end for i
                }

                // source was table
                if(((PopupMouseListener)this.manager.getMouseListener()).sourceKind.equals("table"))
                {
                    boolean fire = false;

                    // Nothing happens unless the details table exists and has at least one
                    // selected row.
                    if(this.manager.detailTable != null && this.manager.detailTable.getSelectedRowCount() > 0)
                    {
                        // we first have to check how many items will be checked, to display correct item count display
                        ArrayList<Integer> selectedIds = new ArrayList<Integer>();
                        int rowIndex = 0;

                        for (int i = 0; i < this.manager.detailTable.getSelectedRows().length; i++)
                        {
                            // getRowIndex turns the selected table row into an index for
                            // getListArea().getItemAt; negative results have no such item and are
                            // skipped.
                            rowIndex = ((DetailsTableModel) this.manager.detailTable.getModel()).getRowIndex(this.manager.detailTable.getSelectedRows()[i]);

                            if(rowIndex < 0) continue;

                            // don't handle root item
                            if((this.manager.listArea.getRootNode(true) != null) && (this.manager.listArea.getRootNode(true).getParent() != null) &&
                                    (this.manager.getListArea().getItemAt(rowIndex).equals((UploadListItem) ((CheckTreeNode)this.manager.listArea.getRootNode(true).getParent()).getUserObject())))
                            {
                                // Skips the row whose item is the user object of the root node's
                                // parent, so that entry is never passed to setNodeChecked.
                                continue;
                            }

                            // Only rows that passed both filters are collected, so the fire flag
                            // below lands on the last node that is actually changed.
                            selectedIds.add(rowIndex);
                        }

                        for (int i = selectedIds.size() - 1; i >= 0; i--)
                        {
                            if (i == 0)
                            {
                                fire = true;
                            }

                            // Same descending pass as for the list: fire is true only for
                            // selectedIds.get(0).
                            this.manager.listArea.setNodeChecked(this.manager.listArea.findNode(this.manager.listArea.getRootNode(true), this.manager.getListArea().getItemAt(selectedIds.get(i))), fire);
                        } // end for i

                        // clear table selection
                        this.manager.detailTable.clearSelection();
                    }
                }
            }
        }

        // action Start was clicked
        if(action.equals("startSelected") && this.manager.controlPanel.getState().startPending)
        {
            // source was tree
            if(((PopupMouseListener)this.manager.getMouseListener()).sourceKind.equals("tree"))
            {
                // From the tree, the list area is reloaded and the start covers everything, not a
                // selection.
                this.manager.listArea.reload();
                // Both flags are set before doClick, which runs the start button's listeners
                // synchronously, so the start logic already sees autoStart true and startPending
                // false.
                this.manager.controlPanel.getState().autoStart = true;
                this.manager.controlPanel.getState().startPending = false;
                this.manager.controlPanel.getStartButton().doClick();
            }

            // source was list
            if(((PopupMouseListener)this.manager.getMouseListener()).sourceKind.equals("list"))
            {
                // One node per selected index, stored at the same position as in the selection.
                CheckTreeNode[] nodes = new CheckTreeNode[this.manager.getThumbnailList().getSelectedIndices().length];

                for (int i = this.manager.getThumbnailList().getSelectedIndices().length - 1; i >= 0; i--)
                {
                    nodes[i] = this.manager.listArea.findNode(this.manager.listArea.getRootNode(true), (UploadListItem) this.manager.getThumbnailList().getModel().getElementAt(this.manager.getThumbnailList().getSelectedIndices()[i]));
                } // end for i

                // mark current items as selected
                this.manager.listArea.setSelectedNodes(nodes);
                this.manager.controlPanel.getState().autoStart = true;
                this.manager.controlPanel.getState().startPending = false;
                this.manager.controlPanel.getStartButton().doClick();
            }

            // source was table
            if(((PopupMouseListener)this.manager.getMouseListener()).sourceKind.equals("table"))
            {
                // Stays null when nothing is selected; then Start is not clicked and startPending
                // keeps its value.
                CheckTreeNode[] nodes = null;

                if(this.manager.detailTable != null && this.manager.detailTable.getSelectedRowCount() > 0)
                {
                    // Sized by the selection count; rows whose getRowIndex is negative are skipped
                    // and leave a null entry at their position in the array given to
                    // setSelectedNodes.
                    nodes = new CheckTreeNode[this.manager.detailTable.getSelectedRowCount()];
                    int rowIndex = 0;

                    for (int i = this.manager.detailTable.getSelectedRows().length - 1; i >= 0; i--)
                    {
                        rowIndex = ((DetailsTableModel) this.manager.detailTable.getModel()).getRowIndex(this.manager.detailTable.getSelectedRows()[i]);

                        if(rowIndex < 0) continue;

                        nodes[i] = this.manager.listArea.findNode(this.manager.listArea.getRootNode(true), this.manager.getListArea().getItemAt(rowIndex));
                    }
                }

                if(nodes != null)
                {
                    // mark current items as selected
                    this.manager.listArea.setSelectedNodes(nodes);
                    this.manager.controlPanel.getState().autoStart = true;
                    this.manager.controlPanel.getState().startPending = false;
                    this.manager.controlPanel.getStartButton().doClick();
                }
            }
        }


        // check the selected items or check all items, which are selected
        if (action.equals("check") || action.equals("checkall"))
        {
            // source was tree
            if(((PopupMouseListener)this.manager.getMouseListener()).sourceKind.equals("tree"))
            {
                // From the tree, check and checkall both check every item.
                this.manager.listArea.checkAll(true);
            }

            // source was list
            if(((PopupMouseListener)this.manager.getMouseListener()).sourceKind.equals("list"))
            {
                // Both arrays stay null for "check"; fileArray is built only for "checkall", which
                // selects the bulk AddFilesThread path below.
                File[] fileArray = null;
                int[] indices = null;

                if(!action.equals("check"))
                {
                    // For checkall every model index counts as selected, from 0 to size - 1.
                    indices = new int[this.manager.getThumbnailList().getModel().getSize()];

                    // select all rows
                    fileArray = new File[indices.length];
                    // Counts only ThumbFile elements, packed at the front; for example 5 elements
                    // of which 3 are ThumbFile fill slots 0 to 2 and leave slots 3 and 4 null.
                    int fileArrayCounter = 0;
                    
                    for (int i = 0; i < indices.length; i++)
                    {
                        indices[i] = i;

                        if (this.manager.getThumbnailList().getModel().getElementAt(i) instanceof ThumbFile)
                        {
                            fileArray[fileArrayCounter++] = (ThumbFile)this.manager.getThumbnailList().getModel().getElementAt(i);
                        }
                    } // end for i
                    fileArray = Arrays.copyOf(fileArray, fileArrayCounter);
                }
                else indices = this.manager.getThumbnailList().getSelectedIndices();

                // add all files at once
                if(action.equals("checkall") && fileArray != null)
                {
                    // All plain files go to one AddFilesThread; UploadListItem entries are
                    // checked in the tree model one by one.
                    new AddFilesThread(managerKey, fileArray, null, false);
                    for (int i = 0; i < indices.length; i++)
                    {
                        Object element = this.manager.getThumbnailList().getModel().getElementAt(indices[i]);
                        CheckTreeNode node = (element instanceof UploadListItem) ? this.manager.listArea.findNode(this.manager.listArea.getRootNode(true), (UploadListItem) element) : null;
                        if (node != null)
                        {
                            node.updateCheck(this.managerKey, true, true);
                            this.manager.listArea.getTreeModel().nodeChanged(node);
                        }
                    }
                    this.manager.getThumbnailList().repaint();
                }
                else
                {
                    // Per-item path for "check": tree-backed items are checked in the tree model,
                    // and plain files are toggled one by one.
                    for (int i = indices.length - 1; i >= 0; i--)
                    {
                        Object element = this.manager.getThumbnailList().getModel().getElementAt(indices[i]);

                        if (element instanceof UploadListItem)
                        {
                            CheckTreeNode node = this.manager.listArea.findNode(this.manager.listArea.getRootNode(true), (UploadListItem) element);

                            if (node != null)
                            {
                                // updateCheck gets the key and two true flags; nodeChanged then
                                // makes the tree model redraw that node.
                                node.updateCheck(this.managerKey, true, true);
                                this.manager.listArea.getTreeModel().nodeChanged(node);
                            }
                        }

                        // ensure, that item in list looks correctly
                        if(element instanceof ThumbFile)
                        {
                            ((ThumbFile)element).getItem().checkBox.doClick();
                        
                            // doClick toggles the checkbox rather than forcing it on, so the file
                            // is queued only when the toggle left it selected; an already checked
                            // file becomes unchecked and is not added.
                            if(((ThumbFile)element).getItem().checkBox.isSelected())
                            {
                                // A ThumbFile is a File, so it is passed directly in a one-element
                                // array.
                                new AddFilesThread(this.managerKey, new File[] { (File) element }, null, false);
                            }
                        }

                        // repaint item
                        this.manager.getThumbnailList().repaint(this.manager.getThumbnailList().getCellBounds(indices[i], indices[i]));
                    } // end for i
                }
            }

            // source was table
            if(((PopupMouseListener)this.manager.getMouseListener()).sourceKind.equals("table"))
            {
                // check and checkall both need at least one selected row, so with no selection the
                // table path does nothing even for checkall.
                if(this.manager.detailTable != null && this.manager.detailTable.getSelectedRowCount() > 0)
                {
                    if(action.equals("checkall"))
                    {
                        // Sized by row count; only ThumbFile rows fill it, packed at the front, so
                        // null slots may remain at the end.
                        File[] fileArray = new File[((DetailsTableModel) this.manager.detailTable.getModel()).getRowCount()];
                        int fileArrayCounter = 0;

                        for (int i = 0; i < ((DetailsTableModel) this.manager.detailTable.getModel()).getRowCount(); i++)
                        {
                            if (((DetailsTableModel) this.manager.detailTable.getModel()).getRowObject(i) instanceof ThumbFile)
                            {
                                fileArray[fileArrayCounter++] = (ThumbFile)((DetailsTableModel) this.manager.detailTable.getModel()).getRowObject(i);
                            }
                        }

                        // All ThumbFile rows go to one AddFilesThread, and fireTableRowsUpdated
                        // then redraws every row.
                        new AddFilesThread(this.managerKey, fileArray, null, false);
                        ((DetailsTableModel) this.manager.detailTable.getModel()).fireTableRowsUpdated(0, this.manager.detailTable.getModel().getRowCount());
                    }
                    else
                    {
                        int rowIndex = 0;

                        for (int i = this.manager.detailTable.getSelectedRows().length - 1; i >= 0; i--)
                        {
                            // check selected item
                            if(!((DetailsTableModel) this.manager.detailTable.getModel()).objectMode)
                            {
                                // With objectMode off, table rows stand for list-area items: the
                                // row goes through getRowIndex and the matching tree node is
                                // checked.
                                rowIndex = ((DetailsTableModel) this.manager.detailTable.getModel()).getRowIndex(this.manager.detailTable.getSelectedRows()[i]);

                                if(rowIndex < 0) continue;

                                CheckTreeNode node = this.manager.listArea.findNode(this.manager.listArea.getRootNode(true), this.manager.getListArea().getItemAt(rowIndex));

                                if(node != null)
                                {
                                    node.updateCheck(managerKey, true, true);
                                    this.manager.listArea.getTreeModel().nodeChanged(node);
                                }
                            }
                            else
                            {
                                // With objectMode on, the row's own object is used; only ThumbFile
                                // rows are handled, with the same toggle-then-add rule as in the
                                // list.
                                Object element = ((DetailsTableModel) this.manager.detailTable.getModel()).getRowObject(this.manager.detailTable.getSelectedRows()[i]);

                                // ensure, that item in list looks correctly
                                if(element instanceof ThumbFile)
                                {
                                    ((ThumbFile)element).getItem().checkBox.doClick();

                                    if(((ThumbFile)element).getItem().checkBox.isSelected())
                                    {
                                        new AddFilesThread(this.managerKey, new File[] { (File) element }, null, false);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } // end if action equals "check"

        // uncheck the selected items
        if (action.equals("uncheck") || action.equals("uncheckall"))
        {
            // source is tree
            if(((PopupMouseListener)this.manager.getMouseListener()).sourceKind.equals("tree"))
            {
                // From the tree, uncheck and uncheckall both clear every item.
                this.manager.listArea.checkAll(false);
            }

            // source is list
            if(((PopupMouseListener)this.manager.getMouseListener()).sourceKind.equals("list"))
            {
                int[] indices = null;

                // uncheckall covers every model index; uncheck uses only the selected ones.
                if(!action.equals("uncheck"))
                {
                    indices = new int[this.manager.getThumbnailList().getModel().getSize()];

                    // select all rows
                    for (int i = 0; i < indices.length; i++)
                    {
                        indices[i] = i;
                    } // end for i
                }
                else indices = this.manager.getThumbnailList().getSelectedIndices();

                // Only UploadListItem elements that have a tree node are handled; any other
                // element is skipped.
                for (int i = indices.length - 1; i >= 0; i--)
                {
                    Object element = this.manager.getThumbnailList().getModel().getElementAt(indices[i]);

                    if(element instanceof UploadListItem)
                    {
                        CheckTreeNode node = this.manager.listArea.findNode(this.manager.listArea.getRootNode(true), (UploadListItem) element);

                        if (node != null)
                        {
                            // if we uncheck an item, which was already part of list, reset it to original looks
                            UploadListItem item = (UploadListItem)element;

                            // Items without a cell, or whose cell is not locked, are simply
                            // unchecked in the tree; locked cells take the longer path below,
                            // which rebuilds the list entry.
                            if((item.cell == null) || !((UploadListItem)element).cell.locked)
                            {
                                node.updateCheck(this.managerKey, false, true);
                                this.manager.listArea.getTreeModel().nodeChanged(node);
                            }
                            else
                            {
                                // uncheck item
                                item = (UploadListItem)element;
                                // A locked cell whose checkbox is already clear is left as it is.
                                if(item.cell.checkBox.isSelected())
                                {
                                    // doClick clears the checkbox, and setNodeChecked brings the
                                    // tree node in line with it.
                                    item.cell.checkBox.doClick();
                                    this.manager.listArea.setNodeChecked(node, false);

                                    // if labels are dirty, revert previous changes
                                    if(item.cell.isDirty())
                                    {
                                        // Dirty label changes are dropped before the cell is
                                        // reused below.
                                        item.clearCell();
                                    }

                                    // ensure, that old look is reapplied again to item
                                    ThumbFile newItem = new ThumbFile(item.getFilePath());
                                    newItem.setItem(item.cell);
                                    newItem.getItem().locked = false;
                                    newItem.getItem().pending = false;
                                    newItem.selected = item.selectedFlag;

                                    // state was overridden somewhere, reset to correct state
                                    newItem.getItem().reset(newItem.getItem().getState());

                                    // replace object in thumbnail list model
                                    ((DefaultListModel)this.manager.getThumbnailList().getModel()).set(indices[i], newItem);
                                }
                            }

                            // Only "uncheck" repaints each cell; for "uncheckall" the tree is
                            // repainted once after the loop instead.
                            if(action.equals("uncheck"))
                            {
                                this.manager.getThumbnailList().repaint(this.manager.getThumbnailList().getCellBounds(indices[i], indices[i]));
                            }
                        }
                    }
                } // end for i

                // repaint tree to ensure correct state of nodes
                if(action.equals("uncheckall"))
                {
                    this.manager.listArea.getTree().repaint();
                }
            }

            // source is table
            if(((PopupMouseListener)this.manager.getMouseListener()).sourceKind.equals("table"))
            {
                // As with check, the table path needs a selected row even for uncheckall, which
                // then walks every row index.
                if(this.manager.detailTable != null && this.manager.detailTable.getSelectedRowCount() > 0)
                {
                    int[] indices = null;

                    if(!action.equals("uncheck"))
                    {
                        indices = new int[this.manager.detailTable.getModel().getRowCount()];

                        // select all rows
                        for (int i = 0; i < indices.length; i++)
                        {
                            indices[i] = i;
                        } // end for i
                    }
                    else indices = this.manager.detailTable.getSelectedRows();

                    int rowIndex = 0;

                    for (int i = indices.length - 1; i >= 0; i--)
                    {
                        // deselect selected item
                        if(!((DetailsTableModel) this.manager.detailTable.getModel()).objectMode)
                        {
                            // With objectMode off, rows map to list-area items whose tree nodes
                            // are unchecked; with it on, the else branch clears the model's own
                            // checked state for the row and redraws it.
                            rowIndex = ((DetailsTableModel) this.manager.detailTable.getModel()).getRowIndex(indices[i]);

                            if(rowIndex < 0) continue;

                            CheckTreeNode node = this.manager.listArea.findNode(this.manager.listArea.getRootNode(true), this.manager.getListArea().getItemAt(rowIndex));

                            if(node != null)
                            {
                                node.updateCheck(managerKey, false, true);
                                this.manager.listArea.getTreeModel().nodeChanged(node);
                            }
                        }
                        else
                        {
                            ((DetailsTableModel) this.manager.detailTable.getModel()).setRowChecked(indices[i], false);
                            ((DetailsTableModel) this.manager.detailTable.getModel()).fireTableRowsUpdated(indices[i], indices[i]);
                        }
                    } // end for i
                }
            }
        } // end if action equals "uncheck"

        // rename a file
        if(action.equals("rename"))
        {
            // source was tree
            if(((PopupMouseListener)this.manager.getMouseListener()).sourceKind.equals("tree"))
            {
                // get reference to currently selected node
                CheckTreeNode node = null;

                // Rename needs exactly one selected tree path; no selection or several selections
                // do nothing.
                if((this.manager.listArea.getTree().getSelectionPaths() != null) && (this.manager.listArea.getTree().getSelectionPaths().length == 1))
                {
                    node = (CheckTreeNode)this.manager.listArea.getTree().getSelectionPaths()[0].getLastPathComponent();
                    if(node != null)
                    {
                        this.manager.renameNode(node);
                    }
                }
            }

            // source was list
            if(((PopupMouseListener)this.manager.getMouseListener()).sourceKind.equals("list"))
            {
                // Exactly one selected list entry is required.
                if(this.manager.getThumbnailList().getSelectedIndices().length == 1)
                {
                    Object element = this.manager.getThumbnailList().getModel().getElementAt(this.manager.getThumbnailList().getSelectedIndices()[0]);
                    int elementIndex = this.manager.getThumbnailList().getSelectedIndices()[0];

                    if(element instanceof UploadListItem)
                    {
                        CheckTreeNode node = this.manager.listArea.findNode(this.manager.listArea.getRootNode(true), (UploadListItem) element);
                
                        if (node != null)
                        {
                            // renameNode reports success, and only then is the node refreshed in
                            // the list view and the list repainted.
                            if(this.manager.renameNode(node))
                            {
                                Manager.getInstance(this.managerKey).getListArea().refreshNode(node, "list");
                                Manager.getInstance(this.managerKey).getThumbnailList().repaint();
                            }
                        }
                    }

                    // The list entry is replaced with whatever renameFileOnDisk returns, and only
                    // that cell is repainted.
                    if (element instanceof ThumbFile)
                    {
                        ((DefaultListModel)this.manager.getThumbnailList().getModel()).set(elementIndex, this.manager.renameFileOnDisk((ThumbFile)element));
                        this.manager.getThumbnailList().repaint(this.manager.getThumbnailList().getCellBounds(elementIndex, elementIndex));
                    }
                }
            }

            // source was table
            if(((PopupMouseListener)this.manager.getMouseListener()).sourceKind.equals("table"))
            {
                if(this.manager.detailTable != null && this.manager.detailTable.getSelectedRowCount() > 0)
                {
                    if(this.manager.detailTable.getSelectedRows().length > 0)
                    {
                        // Only the first selected row is renamed, even when several are selected.
                        int rowIndex = this.manager.detailTable.getSelectedRows()[0];

                        // Returning here leaves actionPerformed as a whole; rename is the last
                        // block, so nothing else is skipped.
                        if(rowIndex < 0) return;
                        DetailsTableModel tableModel = (DetailsTableModel) this.manager.detailTable.getModel();
                        int itemIndex = tableModel.objectMode ? -1 : tableModel.getRowIndex(rowIndex);

                        // In object mode the element is the table's row object; otherwise it is the
                        // list area's item at the index that getRowIndex gives for the row.
                        Object element = tableModel.objectMode ? tableModel.getRowObject(rowIndex)
                                : (itemIndex >= 0 ? this.manager.getListArea().getItemAt(itemIndex) : null);

                        if(element instanceof UploadListItem)
                        {
                            CheckTreeNode node = this.manager.listArea.findNode(this.manager.listArea.getRootNode(true), (UploadListItem) element);

                            if (node != null)
                            {
                                if(this.manager.renameNode(node))
                                {
                                    Manager.getInstance(this.managerKey).getListArea().refreshNode(node, "table");
                                    Manager.getInstance(this.managerKey).getDetailTable().repaint();
                                }
                            }
                        }

                        // For a plain file, the table row object at that index is replaced with
                        // the result of renameFileOnDisk.
                        if (element instanceof ThumbFile)
                        {
                            ((DetailsTableModel)this.manager.getDetailTable().getModel()).setRowObject(rowIndex, this.manager.renameFileOnDisk((ThumbFile)element));
                            this.manager.getDetailTable().repaint();
                        }
                    }
                }
            }
        } // end rename a file
    }

    /**
     * {@inheritDoc}
     *
     */
    public void itemStateChanged(java.awt.event.ItemEvent ie)
    {
        
    }
}
