/*
 * Prepares the explorer at startup: loads the file tree, applies colors and fonts, shows the frame
 * in window mode, wires one shared popup listener into the views, then restores the last tree
 * path. Any exception is only logged, and the finally block still fires event 2 and schedules a
 * tree reload.
 */
package com.seldator.JavaPowUpload;

/**
 * InitExplorerTask initializes the explorer view and attaches the popup menu listeners.
 */

class InitExplorerTask implements Runnable {

	final Manager manager;

	InitExplorerTask(Manager manager) {
		this.manager = manager;
	}

	/**
	 * The popup listener is always created but attached only where the matching Disable parameters
	 * are false.
	 */
	public void run() { 
		try {
			manager.fileListPanel.loadTree();
			manager.refreshColors();
			manager.refreshFonts();
			if (manager.getParamBool("Common.WindowMode")) {
				manager.frame.setVisible(true);
				manager.frame.toFront();
				// Centers the frame on the screen after it is shown.
				manager.frame.setLocationRelativeTo(null);
			}
			manager.mouseListener = new PopupPlacement(manager);

			if (!manager.getParamBool("Common.PopupMenu.Disable")) {
				manager.fileListPanel.addMouseListener(manager.mouseListener);
				manager.controlPanel.addMouseListener(manager.mouseListener);
				manager.headerPanel.addMouseListener(manager.mouseListener);
				
				// These narrower switches are read only when the popup menu as a whole is enabled.
				if (!manager.getParamBool("Common.PopupMenu.DisableInListArea")) {
					manager.fileListPanel.getTree().addMouseListener(manager.mouseListener);
				}
				if (!manager.getParamBool("Common.PopupMenu.DisableInThumbnailsView")) {
					// Thumbnail and detail views may not exist, so each one is attached only if it
					// is non-null.
					if (manager.thumbnailList != null) {
						manager.thumbnailList.addMouseListener(manager.mouseListener);
					}
					if (manager.bottomFileList != null) {
						manager.bottomFileList.addMouseListener(manager.mouseListener);
					}
				}
				if (!manager.getParamBool("Common.PopupMenu.DisableInDetailView")) {
					if (manager.detailsTable != null) {
						manager.detailsTable.addMouseListener(manager.mouseListener);
						// The scroller also gets the listener, so clicks on the scroller outside
						// the table reach it too.
						manager.detailsScroller.addMouseListener(manager.mouseListener);
					}
					if (manager.bottomTable != null) {
						manager.bottomTable.addMouseListener(manager.mouseListener);
						manager.bottomTableScroller.addMouseListener(manager.mouseListener);
					}
				}
			}
			if (manager.treeView != null) {
				manager.treeView.restoreLastPath();
			}
		} catch (Exception e) {
			Logger.write("init explorer: " + e.getMessage());
		} finally { 
			// This runs even after a failure, so event 2 carries the newPropertiesFile flag either
			// way.
			manager.getEventDispatcher().fireEvent(2, new Object[] {Boolean.valueOf(manager.newPropertiesFile)  });
			manager.scheduleTreeReload();
		}
	}
}
