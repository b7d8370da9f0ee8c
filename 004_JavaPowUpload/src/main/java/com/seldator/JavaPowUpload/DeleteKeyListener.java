/*
 * Handles the Delete key for the upload views, removing items from the tree, the thumbnail list or
 * the detail table depending on which component raised the key event. List and table deletions run
 * only when there are no list tabs or the first tab is selected. Each removal goes through the
 * list area's removeNode, with a flag that is true only for the final removal of a batch.
 */
package com.seldator.JavaPowUpload;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;

import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;

public final class DeleteKeyListener implements KeyListener {

    private String instanceId = null;

    public DeleteKeyListener(String instanceId){
        this.instanceId = instanceId;
    }

    public final void keyTyped(KeyEvent e) { }

    public final void keyReleased(KeyEvent e) { }

    public final void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_DELETE) {
            Manager man = Manager.getInstance(instanceId);
            if (e.getSource() instanceof JTree) {
                man.getListArea().removeSelectedNodes(true);
            }
            // The selected-index array is walked from its highest position down to zero, and
            // lastItem becomes true only at i == 0; with three selected items the flag goes false,
            // false, true.
            if (e.getSource() instanceof JList  && (man.getListTabs() == null || (man.getListTabs() != null && man.getListTabs().getSelectedIndex() == 0))) {
                boolean lastItem = false;
                for(int i = man.getThumbnailList().getSelectedIndices().length -1; i >= 0; i--){
                    if(i == 0){
                        lastItem = true;
                    }
                    man.getListArea().removeNode(man.getListArea().findNode(man.getListArea().getActiveNode(true), (UploadListItem) man.getThumbnailList().getModel().getElementAt(man.getThumbnailList().getSelectedIndices()[i])), lastItem);
                }
            }
            if (e.getSource() instanceof JTable && (man.getListTabs() == null || (man.getListTabs() != null && man.getListTabs().getSelectedIndex() == 0))) {
                boolean lastItem = false;
                //remove one item or multiple items
                JTable table = null;
                if((table = man.getDetailTable()) != null){
                    if(table.getSelectedRowCount() > 0){
                        ArrayList items = new ArrayList();
                        // Selected rows are first turned into item ids through the model's
                        // getRowIndex, and negative ids are dropped along with the skipped item.
                        for(int i = 0;  i < table.getSelectedRows().length; i++){
                            //skip the item that owns the parent of the active node
                            int id = ((DetailsTableModel) table.getModel()).getRowIndex(table.getSelectedRows()[i]);
                            if(id >= 0 && (man.getListArea().getActiveNode(true) == null || man.getListArea().getActiveNode(true).getParent() == null || !man.getListArea().getItem(id).equals(((CheckTreeNode) man.getListArea().getActiveNode(true).getParent()).getUserObject()))){
                                items.add(new Integer(id));
                            }
                        }
                        // Removal runs through the collected ids in reverse, with lastItem set
                        // only for the first collected id; the table selection is cleared
                        // afterwards.
                        for(int i = items.size()-1; i >= 0; i--){
                            if(i == 0){
                                lastItem = true;
                            }
                            man.getListArea().removeNode(man.getListArea().findNode(man.getListArea().getActiveNode(true), man.getListArea().getItem(((Integer) items.get(i)).intValue())), lastItem);
                        }
                        table.clearSelection();
                    }
                }
            }
        }

    }
}
