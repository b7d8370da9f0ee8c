package com.seldator.JavaPowUpload;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * listener detects changes between tabs and enables uploadable/downloadable drag/drop modes 
 **/

public class TabChangeListener implements ChangeListener {

	private String managerId;
	
	public TabChangeListener(String managerId) {
		this.managerId=managerId;
	}
	
	public void stateChanged(ChangeEvent event) {
		Manager manager = Manager.getInstance(managerId);
		if (manager.getTabsPanel() != null) {
			// Tab 0 turns drag off and takes drops on the tree; every other tab turns drag on and
			// takes drops on the file browser.
			if (manager.getTabsPanel().getSelectedIndex() == 0) {
				// conditional switch off drag
				this.enableDrag(false);
				if (manager.getFileListPanel() != null && manager.getFileListPanel().getTree() != null && manager.getFileListPanel().getDropTarget(true) != null) {
					// Registers the tree only when the tree view, its tree and its drop target all
					// exist.
					AppUtils.registerDropTarget(managerId, manager.getFileListPanel().getDropTarget(true));
				}
			} else {
				// conditional switch on drag
				this.enableDrag(true);
				if (manager.getTreeView() != null && manager.getTreeView().getDropComponent() != null) {
					AppUtils.registerDropTarget(managerId, manager.getTreeView().getDropComponent());
				}
			}
		}
	}
	
	/**
	 * enabled is passed straight on to enableDragFromDetails.
	 */
	private void enableDrag(boolean enabled) {
		Manager.getInstance(managerId).enableDragFromDetails(enabled);
	}

}
