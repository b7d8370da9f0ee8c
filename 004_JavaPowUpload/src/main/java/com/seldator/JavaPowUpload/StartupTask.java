/*
 * Finishes setting up an instance's interface from the shared Manager, in a fixed order. It loads
 * the list items, builds the menus and label fonts, then hides the total progress bar where it
 * does not apply. In window mode it shows and centres the window. It then wires popup mouse
 * listeners according to configuration, restores the file tree's last folder, optionally queues an
 * auto start, and finally updates the status panel.
 */
package com.seldator.JavaPowUpload;

import javax.swing.SwingUtilities;

final class StartupTask implements Runnable {
  final Manager manager;

  StartupTask(Manager manager) {
    this.manager = manager;
  }

  public final void run() {

    manager.listArea.loadItems();

    // build menu
    manager.buildMenuBar();
    manager.updateLabelFonts();

    // hide the total progress bar when it does not apply
    if ((manager.progressInfo.value < 0) && !manager.getParamBool("Common.UploadMode")) {
      manager.totalProgressBar.setVisible(false);
    }

    // show the window in window mode
    if (manager.getParamBool("Common.WindowMode")) {
      manager.window.setVisible(true);
      manager.window.toFront();

      // center the window on screen
      manager.window.setLocationRelativeTo(null);
    }

    // attach right button mouse listener for popup menu
    manager.mouseListener = new PopupMouseListener(manager);
    if (!manager.getParamBool("Common.PopupMenu.Disable")) {
      manager.listArea.addMouseListener(manager.mouseListener);
      manager.controlPanel.addMouseListener(manager.mouseListener);
      manager.topPanel.addMouseListener(manager.mouseListener);
      if (!manager.getParamBool("Common.PopupMenu.DisableInListArea")) {
        // Each view has its own opt-out flag on top of the global disable. The thumbnail and
        // detail views are optional and may be null.
        manager.listArea.getTree().addMouseListener(manager.mouseListener);
      }
      if (manager.thumbnailList != null && !manager.getParamBool("Common.PopupMenu.DisableInThumbnailsView")) {
        manager.thumbnailList.addMouseListener(manager.mouseListener);
      }
      if (manager.detailTable != null && !manager.getParamBool("Common.PopupMenu.DisableInDetailView")) {
        manager.detailTable.addMouseListener(manager.mouseListener);
      }
    }

    /*
     * restore last folder for upload component
     */
    if (manager.fileTree != null) {
      manager.fileTree.restoreLastPath();
    }

    if (manager.getParamBool("Common.AutoStart")) {
      // invokeLater defers the auto start until after this run returns, so the status update below
      // has already happened.
      SwingUtilities.invokeLater(new AutoStartRunnable(this));
    }

    // update the status display
    manager.getStatusPanel().setState(2, null);
  }

}
