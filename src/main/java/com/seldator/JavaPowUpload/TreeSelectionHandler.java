/*
 * Reacts to selection changes in the upload tree of one Manager instance. It enables the selection
 * button while there is a lead selection and shows details for the lead node. It then sets each
 * changed item's highlighted flag and row highlight, and sends the indices of all selected items to the
 * job control.
 */
package com.seldator.JavaPowUpload;

import java.util.HashMap;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/** TreeSelectionListener to process item selected event in the treetable */
public final class TreeSelectionHandler implements TreeSelectionListener { 

	private String instanceId;
	protected TreeSelectionHandler(String instanceId) {
		this.instanceId = instanceId;
	}
    public final void valueChanged(TreeSelectionEvent e) {
        FileTreeNode node = null;
		if (e.getNewLeadSelectionPath() != null) {
	        node = (FileTreeNode)e.getNewLeadSelectionPath().getLastPathComponent();
	        if (Manager.getInstance(this.instanceId).getHeaderPanel().removeButton != null) Manager.getInstance(this.instanceId).getHeaderPanel().removeButton.setEnabled(true);
		} else {
			if (Manager.getInstance(this.instanceId).getHeaderPanel().removeButton != null) Manager.getInstance(this.instanceId).getHeaderPanel().removeButton.setEnabled(false);
		}
		// node is null when the lead selection was cleared, and it is passed to showDetails as
		// null.
		AppUtils.showDetails(this.instanceId, node);
        // process the changed selection for all paths
        for (int i = 0; i < e.getPaths().length; i++) {
            // Only paths that changed in this event are visited. Added ones set the flag and
            // highlight, removed ones clear both, and paths that stay selected keep their state.
            if ((node = (FileTreeNode)e.getPaths()[i].getLastPathComponent()) != null) {
                if (e.isAddedPath(i)) {
		    // selected
                    UploadListItem item = (UploadListItem)node.getUserObject();
                    item.highlighted = true;
		    if (item.getPanel() != null) item.getPanel().updateColors(true, item.isFile());
		} else {
                    // not selected
                    UploadListItem item = (UploadListItem)node.getUserObject();
                    item.highlighted = false;
                    if (item.getPanel() != null) item.getPanel().updateColors(false, item.isFile());
		}
            }
        }
		if (e.getSource() instanceof JTree) {
			JTree t = (JTree)e.getSource();
			// send the selected upload targets only if the selection contains only FileTreeNode objects
			boolean onlyFileTreeNodes = true;
			HashMap targetSelection = new HashMap();
			if (t.getSelectionPaths() != null) {
				for (int i=0; i < t.getSelectionPaths().length; i++) {
    	        	if (!(t.getSelectionPaths()[i].getLastPathComponent() instanceof FileTreeNode)) {
        	    		onlyFileTreeNodes = false;
        		    	break;
                    } else {
						UploadListItem item = (UploadListItem)((FileTreeNode)t.getSelectionPaths()[i].getLastPathComponent()).getUserObject();
						// Items with a negative index are skipped. As HashMap keys, duplicate
						// indices collapse to one entry and have no defined order.
						if (item.getQueuePosition() >= 0) targetSelection.put(item.getQueuePosition(), i); 
					}
				}
            }
	        if (onlyFileTreeNodes) {
				// With an empty selection the request is still sent, with an empty array.
				Manager.getInstance(this.instanceId).getEventDispatcher().fireEvent(50, new Object[]{targetSelection.keySet().toArray()});
			} 
		}		
    }

    
}
