/*
 * When a File becomes the lead selection in a tree, the listener records it as the last visited
 * folder in three ways. It calls AppUtils.saveLastPath, stores the path in the manager's messages
 * map under LastPath, and runs a privileged SavePathAction.
 */
package com.seldator.JavaPowUpload;

import java.io.File;
import java.security.AccessController;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * SelectionListener
 */
public final class LastPathSelectionListener implements TreeSelectionListener {

  String managerKey;

  protected LastPathSelectionListener(String managerKey) {
    this.managerKey = managerKey;
  }

  public final void valueChanged(TreeSelectionEvent e) {
    // A null lead path means the selection was cleared, and nodes that are not Files are ignored,
    // so neither changes the stored path.
    if (e.getNewLeadSelectionPath() != null) {
      Object comp = e.getNewLeadSelectionPath().getLastPathComponent();
      if (comp instanceof File) {
        File selectedFile = (File) e.getNewLeadSelectionPath().getLastPathComponent();
        // store this path for a last visited folder on computer
        AppUtils.saveLastPath(managerKey, selectedFile);
        Manager.getInstance(managerKey).getMessages()
            .putStored("LastPath", ((File) e.getNewLeadSelectionPath().getLastPathComponent()).getPath());
        // A failed privileged save is only logged, and the two stores made just before it remain
        // in place.
        try {
          AccessController.doPrivileged(new LastPathSaver2(managerKey));
        } catch (Exception ex) {
          Logger.log("Could not save last selected path to local file.");
        }
      }
    }
  }
}
