package com.seldator.JavaPowUpload;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * Select listener for choosing items in the tree
 */
public class MyTreeSelectionListener implements TreeSelectionListener { 
	private String uid;
	/**
	 * Attach to a Manager/Component
	 * @param uid - Component unique identifier
	 */
	protected MyTreeSelectionListener(String uid){
		this.uid=uid;
	}
	/**
	 * Enables or disables the remove button, regenerates the list for the
	 * lead selected node and marks added paths as selected and removed
	 * paths as not selected, updating their cell colors.
	 * @param e the selection event
	 */
	public void valueChanged(TreeSelectionEvent e) {
		DownloadTreeNode newNode=null;
		if(e.getNewLeadSelectionPath()!=null ) {
			newNode=(DownloadTreeNode)e.getNewLeadSelectionPath().getLastPathComponent();
			if (Manager.getInstance(uid).getHeaderPanel().btnRemove!=null){
					Manager.getInstance(uid).getHeaderPanel().btnRemove.setEnabled(true);
			}
		}else{
			if (Manager.getInstance(uid).getHeaderPanel().btnRemove!=null)
				Manager.getInstance(uid).getHeaderPanel().btnRemove.setEnabled(false);
		}
		// Runs for every event, including when the selection is cleared (newNode null).
		Common.generateList(uid,newNode);
		// Each changed path carries its own added or removed flag; every node's user object must
		// be a ListItem.
		for (int i = 0; i < e.getPaths().length; i++) {
			newNode=(DownloadTreeNode)e.getPaths()[i].getLastPathComponent();
			if(newNode!=null) {
				if (e.isAddedPath(i)) {
					ListItem di = (ListItem)newNode.getUserObject();
					di.setSelected(true);
					if(di.getCellComponent()!=null){
						di.getCellComponent().setColors(true, di.isDownloadable());
					}
				} else {
					ListItem di = (ListItem)newNode.getUserObject();
					di.setSelected(false);
					if(di.getCellComponent()!=null){
						di.getCellComponent().setColors(false, di.isDownloadable());
					}
				}
			}
		}
	}
}
