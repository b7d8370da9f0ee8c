/*
 * Reapplies the current look and feel to the manager's parent component tree and to a newly
 * created JOptionPane; it looks the manager up again by its id.
 */
package com.seldator.JavaPowUpload;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * RefreshUiRunnable
 */
final class RefreshUiRunnable implements Runnable {

  private Manager manager;

  RefreshUiRunnable(Manager myManager) {
    this.manager = myManager;
  }

  public final void run() {
    SwingUtilities.updateComponentTreeUI(Manager.getInstance(manager.id).whoIsParent());
    JOptionPane jOptionPane = new JOptionPane();
    jOptionPane.updateUI();
  }

}
