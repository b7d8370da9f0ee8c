/*
 * Turns a selection change in a list or table into manager event 50, carrying the item indexes of
 * the selected rows. It checks every position between the lowest and highest selected index and
 * maps each selected one to an item index. The event fires only if every selected row could be
 * mapped.
 */
package com.seldator.JavaPowUpload;

import java.util.HashMap;

import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A selection listener shared between the file list area 
 * and the item table.
 */
public final class ItemSelectionListener implements ListSelectionListener {

    private JList list;
    private String managerKey;
    private JTable table;

    public ItemSelectionListener(String managerKey, JList theList, JTable theTable) {
        this.managerKey = managerKey;
        this.list = theList;
        this.table = theTable;
    }

    public final void valueChanged(ListSelectionEvent evt) {
        int index1;
        int index2;
        boolean flag;

        ListSelectionModel lsm = (ListSelectionModel)evt.getSource();

        // An empty selection fires nothing.
        if (!lsm.isSelectionEmpty()) {

            index1 = lsm.getMinSelectionIndex();
            index2 = lsm.getMaxSelectionIndex();
            flag = true;

            HashMap selectedIndexes = new HashMap();

            // A selection can have gaps, so each position in the range is checked.
            for(int i = index1; i <= index2; i++) {

                if(lsm.isSelectedIndex(i)) {

                    // When both are given, the list is used and the table is ignored.
                    if(list != null) {

                        // One element that is not an UploadListItem stops the scan, and no event
                        // fires.
                        if(!(list.getModel().getElementAt(i) instanceof UploadListItem)) {
                            flag = false;
                            break;
                        }


                        UploadListItem relatedItem = (UploadListItem)list.getModel().getElementAt(i);
                        if(relatedItem.getIndex() >= 0) {
                            // Keyed by item index, so duplicates merge; only the keys are sent.
                            selectedIndexes.put(relatedItem.getIndex(), i);
                        }

                    } else if(table != null) {

                        // A table in object mode, or with another model type, never fires.
                        if(!(table.getModel() instanceof DetailsTableModel) || ((DetailsTableModel)table.getModel()).objectMode) {
                            flag = false;
                            break;
                        }

                        int realRowIndex = ((DetailsTableModel)table.getModel()).getRowIndex(i);

                        DebugLog.log("Table selection listener: " + realRowIndex + " - " + i);

                        if(realRowIndex >= 0) {
                            selectedIndexes.put(realRowIndex, i);
                        }

                    }

                }
            }


            if(flag) {
                // HashMap key order is not sorted. The array goes out as the single element of the
                // event arguments.
                Object[] keys = selectedIndexes.keySet().toArray();

                Manager.getInstance(managerKey).getEventManager().fireEvent(50, new Object[]{keys});
            }
        }
    }
}
