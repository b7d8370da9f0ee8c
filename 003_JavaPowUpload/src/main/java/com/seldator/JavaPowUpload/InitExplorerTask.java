/*
 * Finishes start-up of the explorer UI. It initializes the explorer, then the views, then the
 * panels, and shows the frame in window mode. It then attaches one shared popup listener to the
 * areas the parameters allow and calls the init listener if one is set. The finally block always
 * executes command 2 with the init flag and then calls finishInit, even when a step throws. A
 * thrown exception is only logged and skips the remaining steps.
 */
package com.seldator.JavaPowUpload;

class InitExplorerTask implements Runnable {
    final Manager manager;
    
    InitExplorerTask(Manager manager) {
        super();
        this.manager = manager;
    }


    public void run () {
        try {

            manager.explorer.init();

            manager.initViews();
            manager.initPanels();

        if (manager.getParamBool("Common.WindowMode")) {
        	manager.frame.setVisible(true);
        	manager.frame.toFront();
        	manager.frame.setLocationRelativeTo(null);        	
        }

        // The popup listener is created whether or not popup menus are disabled.
        manager.popupListener = new PopupMenuListener(manager);

        // The global disable switch overrides the per-area switches below; each optional view is
        // checked for null before a listener is attached.
        if (!manager.getParamBool("Common.PopupMenu.Disable")) {

            manager.explorer.addMouseListener(manager.popupListener);
            manager.controlPanel.addMouseListener(manager.popupListener);
            manager.contentPanel.addMouseListener(manager.popupListener);

            // support for list area popup menu
            if (!manager.getParamBool("Common.PopupMenu.DisableInListArea")) {
                manager.explorer.getListView().addMouseListener(manager.popupListener);
            }

            // support for thumbnails view popup menu
            if (!manager.getParamBool("Common.PopupMenu.DisableInThumbnailsView")) {
                if (manager.thumbnailsView != null) {
                    manager.thumbnailsView.addMouseListener(manager.popupListener);
                }
                if (manager.thumbnailsPanel != null) {
                    manager.thumbnailsPanel.addMouseListener(manager.popupListener);
                }
            }

            // support for detail view popup menu
            if (!manager.getParamBool("Common.PopupMenu.DisableInDetailView")) {
                if (manager.detailsView != null) {
                    manager.detailsView.addMouseListener(manager.popupListener);
                    manager.detailsViewPane.addMouseListener(manager.popupListener);
                }
                if (manager.detailsPanel != null) {
                    manager.detailsPanel.addMouseListener(manager.popupListener);
                    manager.detailsScrollPane.addMouseListener(manager.popupListener);
                }
            }

        }
        
            if(manager.initListener!=null) {
                manager.initListener.onInit();
            }

        } catch (Exception ex) {
            Logger.log("init explorer: " +  ex.getMessage());
        } finally {
            manager.getCommands().execute(2, new Object[] {manager.initFlag});
            manager.finishInit();    
        } 
        
    }
}
