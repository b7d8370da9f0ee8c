package com.seldator.JavaPowUpload;

import java.util.HashMap;

import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

// Needed for synchronisation between list and table composite component syncs both views on the same session and vice versa

public class SelectionSyncListener implements ListSelectionListener {
    
	private JList list;
	private String managerId;
	private JTable table;
	
	public SelectionSyncListener(String managerId, JList list, JTable table) {
        this.managerId=managerId;
		this.list = list;
		this.table = table;
	}
	
	@Override
	public void valueChanged(ListSelectionEvent event) {
        ListSelectionModel lsm = (ListSelectionModel)event.getSource();
        if(!lsm.isSelectionEmpty()) {
        	int minIndex = lsm.getMinSelectionIndex();
        	int maxIndex = lsm.getMaxSelectionIndex();
        	boolean selection = true;
        	HashMap<Integer, Integer> mask = new HashMap<Integer, Integer>();
        	for (int i = minIndex; i <= maxIndex; i++) {
        		if (lsm.isSelectedIndex(i)) {
        			//Find out which indexes are selected.
				if(list!=null) {
					if(!(list.getModel().getElementAt(i) instanceof UploadListItem)) {
						selection = false;
						break;
					} else {
						UploadListItem item = (UploadListItem)list.getModel().getElementAt(i);
						if(item.getQueuePosition()>=0)
							mask.put(item.getQueuePosition(), i);
						// A single-row selection of a file item opens the tree's detail view,
						// unless file details are configured for single selection.
						if(minIndex==maxIndex&&!Manager.getInstance(managerId).getParamBool("Common.DetailsArea.ShowFileDetailsOnSingleFileSelection")) {
							if(item.isFile()) {
								// advanced detail view
								Manager.getInstance(managerId).getFileListPanel().selectItemNode(item,null,true);
							}
						}
					}
				} else if (table != null) {
					// Non-FileTableModel models and object-mode tables cancel the whole dispatch.
					if(!(table.getModel() instanceof DetailsTableModel)||((DetailsTableModel)table.getModel()).objectMode) {
						selection = false;
						break;
					} else {
						int rowIndex = ((DetailsTableModel)table.getModel()).getRowIndex(i);
						if(rowIndex>=0)
							mask.put(rowIndex, i);
						if(minIndex==maxIndex&&!Manager.getInstance(managerId).getParamBool("Common.DetailsArea.ShowFileDetailsOnSingleFileSelection")) {
							if(((DetailsTableModel)table.getModel()).getRowObject(i) instanceof UploadListItem&&((UploadListItem)((DetailsTableModel)table.getModel()).getRowObject(i)).isFile()) {
								// advanced detail view
								Manager.getInstance(managerId).getFileListPanel().selectItemNode((UploadListItem)((DetailsTableModel)table.getModel()).getRowObject(i),null,true);
							}
						}
					}
				} 
        		}
        	}
		if(selection) {
			// The map's key order is not selection order.
			Object[] itemIndexes = mask.keySet().toArray();
        	// itemIndexes is wrapped as one element, so listeners receive the whole array as a single
        	// argument.
        	Manager.getInstance(managerId).getEventDispatcher().fireEvent(50, new Object[] { itemIndexes });
		}
        }
	}
	
}
